/*
 * Click-event property; its lambda constructor passes events reported by addChangeListener to the
 * callback.
 */
package de.fenravex.clic.gui

import javafx.beans.property.SimpleObjectProperty

class OnClickProperty: SimpleObjectProperty<OnClickProperty.Event> {

    class Event(val source: Any)

    constructor()

    constructor(onClick: (Event)->Unit): this() {
        addChangeListener { event-> onClick(event)  }
    }
}
