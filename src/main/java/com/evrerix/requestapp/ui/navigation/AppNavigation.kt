/*
 * Builds the app's Compose navigation graph. It picks the first screen from stored settings and
 * wires each route to its screen and view model. It reaches the shared container through the
 * RequestApplication, and passes the container's repositories and settings store into each view
 * model factory. Nothing is shown until the settings flow emits a non-null value; after that, a
 * blank requestedByUsername starts at the username route and any other value starts at home.
 * Screens get callbacks that either call view model methods or drive the shared navController, and
 * the form is registered twice, once plain and once with a history id.
 */
package com.evrerix.requestapp.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.compose.rememberNavController
import com.evrerix.requestapp.RequestApplication
import com.evrerix.requestapp.ui.form.FormScreen
import com.evrerix.requestapp.ui.form.FormViewModel
import com.evrerix.requestapp.ui.history.HistoryScreen
import com.evrerix.requestapp.ui.history.HistoryViewModel
import com.evrerix.requestapp.ui.home.HomeScreen
import com.evrerix.requestapp.ui.home.HomeViewModel
import com.evrerix.requestapp.ui.settings.SettingsScreen
import com.evrerix.requestapp.ui.settings.SettingsViewModel
import com.evrerix.requestapp.ui.username.UsernameScreen
import com.evrerix.requestapp.ui.watchlist.WatchlistScreen
import com.evrerix.requestapp.ui.watchlist.WatchlistViewModel

@Composable
fun AppNavigation(
    navController: NavHostController = rememberNavController()
) {
    val context = LocalContext.current
    // The applicationContext is tried first, then the context itself; if neither is a
    // RequestApplication, the composable returns and draws nothing.
    val application = context.applicationContext as? RequestApplication 
        ?: context as? RequestApplication ?: return
    
    val container = application.container
    // The initial null makes the first composition exit early, and the function runs again once
    // the flow emits and the collected state changes.
    val settings = container.settingsDataStore.settingsFlow.collectAsState(initial = null).value 
        ?: return // Settings not loaded yet
        
    // isBlank treats whitespace as empty, so a stored username of "   " still routes to the
    // username screen.
    val startDestination = if (settings.requestedByUsername.isBlank()) {
        Screen.Username.route
    } else {
        Screen.Home.route
    }

    // startDestination is read when the graph is built, so a username saved later moves the user
    // on only through the explicit navigate call in the username route.
    NavHost(navController = navController, startDestination = startDestination) {
        composable(Screen.Username.route) {
            UsernameScreen(
                settingsDataStore = container.settingsDataStore,
                onNavigateToHome = {
                    navController.navigate(Screen.Home.route) {
                        // Removing the username entry, inclusive, means pressing back on home
                        // leaves the app instead of reopening username entry.
                        popUpTo(Screen.Username.route) { inclusive = true }
                    }
                }
            )
        }

        composable(Screen.Home.route) {
            // viewModel() is scoped to this back stack entry, so the factory builds an instance
            // only the first time and later recompositions reuse it.
            val viewModel: HomeViewModel = viewModel(
                factory = HomeViewModel.Factory(
                    container.settingsDataStore,
                    container.plexRepository,
                    container.historyRepository
                )
            )
            val uiState by viewModel.uiState.collectAsState()
            // The update callbacks pass the current composition's context into the view model,
            // which needs it to download and install the package.
            HomeScreen(
                uiState = uiState,
                onSyncClicked = { viewModel.syncLibrary() },
                onStartRequest = { navController.navigate("form") },
                onNavigateToHistory = { navController.navigate(Screen.History.route) },
                onNavigateToSettings = { navController.navigate(Screen.Settings.route) },
                onNavigateToWatchlist = { navController.navigate(Screen.Watchlist.route) },
                onQuickCheckSearch = { query -> viewModel.quickCheckSearch(query) },
                onUpdateAvailable = { url -> viewModel.downloadAndInstallUpdate(context, url) },
                onInstallClicked = { viewModel.triggerInstallDownloadedApk(context) },
                onDismissWhatsNewDialog = { viewModel.dismissChangelogDialog() },
                onShowWhatsNewManually = { viewModel.openChangelogDialogManually() },
                onOpenResetCounterDialog = { viewModel.openResetCounterDialog() },
                onDismissResetCounterDialog = { viewModel.dismissResetCounterDialog() },
                onVerifyAndResetCounter = { pin -> viewModel.verifyAndResetCounter(pin) },
                onDismissResetMessages = { viewModel.dismissResetMessages() },
                onDismissRecentlyAdded = { viewModel.dismissRecentlyAddedPopup() },
                onOpenChangeUsernameDialog = { viewModel.openChangeUsernameDialog() },
                onDismissChangeUsernameDialog = { viewModel.dismissChangeUsernameDialog() },
                onVerifyPinAndProceed = { pin -> viewModel.verifyPinAndProceed(pin) },
                onSaveNewUsername = { name -> viewModel.saveNewUsername(name) }
            )
        }

        composable(Screen.Settings.route) {
            val viewModel: SettingsViewModel = viewModel(
                factory = SettingsViewModel.Factory(container.settingsDataStore, container.telegramRepository)
            )
            // Each back callback pops this entry, returning to whichever screen navigated here.
            SettingsScreen(
                viewModel = viewModel,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(Screen.Watchlist.route) {
            val viewModel: WatchlistViewModel = viewModel(
                factory = WatchlistViewModel.Factory(container.watchlistRepository)
            )
            // The watchlist item passed to onNavigateToRequest is ignored, so the form opens
            // through the plain route with no history id.
            WatchlistScreen(
                viewModel = viewModel,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToRequest = { _ ->
                    navController.navigate("form")
                }
            )
        }

        // This route always passes 0L, the same value the history-id route falls back to when no
        // id is given.
        composable("form") {
            val viewModel: FormViewModel = viewModel(
                factory = FormViewModel.Factory(
                    container.mediaRepository,
                    container.telegramRepository,
                    container.historyRepository,
                    container.settingsDataStore,
                    container.plexRepository
                )
            )
            FormScreen(
                viewModel = viewModel,
                historyRequestId = 0L,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // The id is parsed as a Long with a default of 0L, so "form/42" yields 42, and the ?: 0L
        // covers a missing arguments bundle.
        composable(
            "form/{historyId}",
            arguments = listOf(navArgument("historyId") { type = NavType.LongType; defaultValue = 0L })
        ) { backStackEntry ->
            val historyId = backStackEntry.arguments?.getLong("historyId") ?: 0L
            // Each form route has its own back stack entry, so opening the form from history
            // creates a separate FormViewModel from the plain form route.
            val viewModel: FormViewModel = viewModel(
                factory = FormViewModel.Factory(
                    container.mediaRepository,
                    container.telegramRepository,
                    container.historyRepository,
                    container.settingsDataStore,
                    container.plexRepository
                )
            )
            FormScreen(
                viewModel = viewModel,
                historyRequestId = historyId,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(Screen.History.route) {
            val viewModel: HistoryViewModel = viewModel(
                factory = HistoryViewModel.Factory(
                    container.historyRepository,
                    container.telegramRepository,
                    container.settingsDataStore
                )
            )
            // onNavigateToForm builds "form/$historyId", which must keep matching the
            // "form/{historyId}" pattern registered above.
            HistoryScreen(
                viewModel = viewModel,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToForm = { historyId ->
                    navController.navigate("form/$historyId")
                }
            )
        }
    }
}
