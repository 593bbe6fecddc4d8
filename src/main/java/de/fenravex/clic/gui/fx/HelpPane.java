/*
 * Shows the bundled help page in a fixed-size framed panel. The constructor reads help.html, swaps
 * each quoted images/ reference for a base64 PNG data URI built by base64image, and hands the
 * resulting text to a WebView, so the page loads no image files on its own. The view ignores the
 * mouse and is blended over the pane's gradient background.
 */
package de.fenravex.clic.gui.fx;

import java.io.InputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.effect.BlendMode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.web.WebView;

public class HelpPane extends Region {

	private static final Logger log = Logger.getLogger(HelpPane.class.getName());

	public static KeyEvent DUMMY;

	// public default constructor

	public HelpPane() {
		setPrefSize(1280, 640);
		// Binding max to pref keeps the pane from growing past 1280 by 640.
		maxWidthProperty().bind(prefWidthProperty());
		maxHeightProperty().bind(prefHeightProperty());
		setStyle("-fx-background-color:linear-gradient(#F8EEDD 0%, #BE9A60 30%, #C8AA79 50%, #EFE0C8 100%);");
		setBorder(new Border(new BorderStroke(Util.BROWN, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(3))));
		WebView view = new WebView();
		view.setMouseTransparent(true);
		// DARKEN keeps the darker of page and background for each pixel, so white page areas let
		// the gradient show through.
		view.setBlendMode(BlendMode.DARKEN);
		view.prefWidthProperty().bind(prefWidthProperty());
		view.prefHeightProperty().bind(prefHeightProperty());
		view.setContextMenuEnabled(false);
		InputStream is = Util.resourceStream("help.html");
		try {
			byte[] b = is.readAllBytes();
			is.close();
			// The bytes are decoded with the platform default charset.
			StringBuilder sb = new StringBuilder(new String(b));
			// inline referenced images as data URIs
			Pattern pattern = Pattern.compile("(\")(images/[^\"]+)(\")");
			Matcher matcher;
			// The matcher is recreated on each pass because sb changes. A replaced reference
			// starts with "data:" and no longer matches, so the loop ends once none remain; e.g.
			// "images/logo.png" becomes "data:image/png;base64,...".
			while ((matcher = pattern.matcher(sb)).find()) {
				sb.replace(matcher.start(), matcher.end(), "\"data:image/png;base64," + base64image(matcher.group(2)) + "\"");
			}
			view.getEngine().loadContent(sb.toString());
		} catch (Exception e) {
			// On failure the error is logged and the view, possibly without content, is still
			// added below.
			log.log(Level.SEVERE, "Could not load help pane content", e);
		}
		getChildren().add(view);
	}

	// private methods only

	/**
	 * Returns a base-64-encoded representation of an image resource.
	 * 
	 * @param file a PNG resource in the classpath
	 * @return a base-64-encoded string
	 */
	private String base64image(String file) throws Exception {
		// The stream is closed in finally even when reading fails, and the exception then reaches
		// the constructor's catch.
		InputStream is = Util.resourceStream(file);
		try {
			byte[] b = is.readAllBytes();
			return Base64.getEncoder().encodeToString(b);
		} finally {
			is.close();
		}
	}
}
