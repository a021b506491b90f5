/*
 * Lists the two tabs a UI state can select.
 */
package fit.thycc.watch.ui

enum class AppTab { SITE, WATCH }
