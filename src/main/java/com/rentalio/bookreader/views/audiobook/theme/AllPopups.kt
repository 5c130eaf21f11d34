/*
 * Default popup and text colors, given as "#RRGGBB" strings.
 */
package com.rentalio.bookreader.views.audiobook.theme

class AllPopups(val popup: Popup = Popup())

class Popup(
    val background: String = "#FFFFFF",
    val titleTextColor: String = "#212121",
    val deleteButton: PopupButton = PopupButton("#FFFFFF", "#D32F2F"),
    val actionButton: ActionButtons = ActionButtons(PopupButton("#1976D2", "#FFFFFF", "#1976D2"))
)

/**
 * A border color that is not given takes the button's background color, so the border blends into
 * the button.
 */
class PopupButton(val textColor: String, val background: String, val borderColor: String = background)

class ActionButtons(val cancel: PopupButton)

class AudioBookTheme(val textColor: String = "#212121")
