/*
 * Defines the fixed set of navigation destinations, each a singleton object carrying its route
 * string.
 */
package com.evrerix.requestapp.ui.navigation

sealed class Screen(val route: String) {
    object Home : Screen("home")
    object Form : Screen("form")
    object History : Screen("history")
    object Settings : Screen("settings")
    object Username : Screen("username")
    object Watchlist : Screen("watchlist")
}
