/*
 * Builds the app's top-level screen: a Scaffold whose bottom bar is a floating four-tab dock and
 * whose body is a NavHost holding every route. AppShell owns the NavController and the snackbar
 * host, and hands two values down to nested screens: a notifier via LocalNotify and the measured
 * dock height via LocalBottomInset. The root segment of the current route drives which dock tab is
 * highlighted. Dock taps go through goTab, which either resets the active tab's stack or switches
 * tabs with saved state. The two device-level callbacks are passed through unchanged to the
 * screens that need them.
 */
package id.garrevan.app.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import id.garrevan.app.core.ui.components.LocalBottomInset
import id.garrevan.app.core.ui.components.LocalNotify
import id.garrevan.app.core.ui.components.Space
import id.garrevan.app.core.ui.theme.SakuIcons
import id.garrevan.app.core.ui.theme.Ui
import id.garrevan.app.feature.files.FilesScreen
import id.garrevan.app.feature.home.HomeScreen
import id.garrevan.app.feature.more.DomainScreen
import id.garrevan.app.feature.more.LinuxScreen
import id.garrevan.app.feature.more.LogScreen
import id.garrevan.app.feature.more.MoreScreen
import id.garrevan.app.feature.projects.NewProjectScreen
import id.garrevan.app.feature.projects.ProjectDetailScreen
import id.garrevan.app.feature.projects.ProjectsScreen

import kotlinx.coroutines.launch

// Root Compose shell: 4-tab floating nav + NavHost. Tabs change only by
// tapping and are routed with single-top restore so each keeps its state;
// detail/form screens push as their own routes.

private val tabs = listOf(
    Tab(Routes.HOME, "Beranda", SakuIcons.home),
    Tab(Routes.PROJECTS, "Proyek", SakuIcons.layers),
    Tab(Routes.FILES, "File", SakuIcons.folder),
    Tab(Routes.MORE, "Lainnya", SakuIcons.sliders),
)

/**
 * onStartServer reaches both HomeScreen and FilesScreen. onAskNotification reaches MoreScreen
 * under the name onRequestDeviceServer.
 */
@Composable
fun AppShell(
    onStartServer: () -> Unit,
    onAskNotification: () -> Unit,
) {
    val nav = rememberNavController()
    // This state updates on every navigation, so current and the dock recompose after each push or
    // pop. It is null before the graph is set, which is why current falls back to "home".
    val backStack by nav.currentBackStackEntryAsState()
    // Match on the root segment so e.g. "projects/7" and "more/logs" highlight
    // their tab.
    val current = backStack?.destination?.route?.substringBefore('/') ?: Routes.HOME
    // showSnackbar is a suspend function, so notify launches it in scope rather than calling it
    // directly. Keeping the host in remember keeps the same queue across recompositions.
    val snackbars = remember { SnackbarHostState() }
    // This scope is cancelled when AppShell leaves the composition, which also cancels any
    // snackbar still waiting to show.
    val scope = rememberCoroutineScope()
    // App-wide notifier so nested screens can show a snackbar.
    val notify: (String) -> Unit = remember(scope) { { msg -> scope.launch { snackbars.showSnackbar(msg) } } }

    CompositionLocalProvider(LocalNotify provides notify) {
        // Measure the floating-nav height so screens can pad their own scroll content.
        val navHeight = remember { mutableStateOf(0.dp) }
        // Density is read here, outside the onSizeChanged lambda, so the measured pixel height can
        // be converted to dp. navHeight stays 0.dp until the dock is first measured, so the very
        // first frame gives screens no bottom inset.
        val density = LocalDensity.current
        Scaffold(
            bottomBar = {
                Box(modifier = Modifier.onSizeChanged { navHeight.value = with(density) { it.height.toDp() } }) {
                    // alreadySelected is true only when the tapped route equals the highlighted
                    // root, which sends goTab into its reset branch.
                    FloatingNav(current) { route ->
                        goTab(nav, route, alreadySelected = current == route)
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbars) },
            containerColor = Ui.colors.bg,
        ) { padding ->
            // Only the top padding is applied; scroll screens reserve the
            // floating-nav height themselves via LocalBottomInset.
            CompositionLocalProvider(LocalBottomInset provides navHeight.value) {
              // The two transitions apply to every destination below, both tabs and pushed screens
              // alike.
              NavHost(
                navController = nav,
                startDestination = Routes.HOME,
                modifier = Modifier.padding(top = padding.calculateTopPadding()),
                // Short crossfades between destinations.
                enterTransition = { fadeIn(tween(160)) },
                exitTransition = { fadeOut(tween(120)) },
            ) {
                composable(Routes.HOME) {
                    // onOpenProjects switches tabs through goTab, just as a dock tap would,
                    // instead of pushing "projects" on top of home.
                    HomeScreen(
                        onStartServer = onStartServer,
                        onActivateDomain = { nav.navigate(Routes.DOMAIN) },
                        onOpenProjects = { goTab(nav, Routes.PROJECTS, alreadySelected = false) },
                        onOpenProject = { id -> nav.navigate(Routes.project(id)) },
                        onAddProject = { nav.navigate(Routes.NEW_PROJECT) },
                    )
                }
                composable(Routes.PROJECTS) {
                    ProjectsScreen(
                        onNew = { nav.navigate(Routes.NEW_PROJECT) },
                        onOpen = { id -> nav.navigate(Routes.project(id)) },
                        onOpenLinux = { nav.navigate(Routes.LINUX) },
                    )
                }
                // The form is its own route, so back from it pops to whatever opened it.
                composable(Routes.NEW_PROJECT) {
                    // Popping the form inclusively clears it before the detail opens, whichever
                    // screen opened it. For example, home, projects, projects/new becomes home,
                    // projects, projects/5, and home, projects/new becomes home, projects/5, so
                    // back from the new detail returns to the list or home rather than the form.
                    NewProjectScreen(
                        onBack = { nav.popBackStack() },
                        onCreated = { id ->
                            nav.navigate(Routes.project(id)) { popUpTo(Routes.NEW_PROJECT) { inclusive = true } }
                        },
                    )
                }
                // Routes.project(id) builds the path for this pattern, and the id argument is
                // parsed as a Long.
                composable(
                    Routes.PROJECT,
                    arguments = listOf(navArgument("id") { type = NavType.LongType }),
                ) {
                    ProjectDetailScreen(
                        onBack = { nav.popBackStack() },
                        onOpenLinux = { nav.navigate(Routes.LINUX) },
                    )
                }
                // The logs route opened from here has the root segment "more", so the dock
                // highlights Lainnya while logs sit on this stack.
                composable(Routes.FILES) {
                    FilesScreen(
                        onStart = onStartServer,
                        onOpenLogs = { nav.navigate(Routes.LOGS) },
                    )
                }
                composable(Routes.MORE) {
                    MoreScreen(
                        onRequestDeviceServer = onAskNotification,
                        onOpenLinux = { nav.navigate(Routes.LINUX) },
                        onOpenLogs = { nav.navigate(Routes.LOGS) },
                        onOpenDomain = { nav.navigate(Routes.DOMAIN) },
                    )
                }
                // Linux can push logs, giving a stack such as more, more/linux, more/logs. Each
                // back pops one level.
                composable(Routes.LINUX) { LinuxScreen(onBack = { nav.popBackStack() }, onOpenLogs = { nav.navigate(Routes.LOGS) }) }
                composable(Routes.LOGS) { LogScreen(onBack = { nav.popBackStack() }) }
                composable(Routes.DOMAIN) { DomainScreen(onBack = { nav.popBackStack() }) }
              }
            }
        }
    }
}

/**
 * This function never navigates itself. It only renders from current and reports the tapped route
 * through onSelect.
 */
@Composable
private fun FloatingNav(current: String, onSelect: (String) -> Unit) {
    // Floating capsule dock; the selected tab widens into a primary-coloured
    // pill that shows its label.
    Box(
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars)
            .padding(start = Space.lg, top = Space.sm, end = Space.lg, bottom = Space.md),
    ) {
        // Modifier order matters here. The shadow is drawn before clip so it falls outside the
        // capsule. Clip comes before background so the fill takes the capsule shape. The inner
        // padding insets the tab pills from the dock's edge.
        Row(
            Modifier
                .fillMaxWidth()
                .height(64.dp)
                // No shadow in the dark theme.
                .shadow(
                    elevation = if (Ui.colors.isDark) 0.dp else 12.dp,
                    shape = CircleShape,
                    ambientColor = Color(0x22000000),
                    spotColor = Color(0x22000000),
                )
                .clip(CircleShape)
                .background(Ui.colors.nav)
                .padding(Space.sm),
            horizontalArrangement = Arrangement.spacedBy(Space.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Here is a worked example of the weights: one selected tab at 1.9 and three at 1 make
            // a total of 4.9. The selected tab gets about 39% of the row width left after spacing,
            // and each other tab gets about 20%.
            tabs.forEach { tab ->
                val selected = current == tab.route
                // Selected tab grows to a wide capsule; siblings stay narrow.
                val weight by animateFloatAsState(
                    targetValue = if (selected) 1.9f else 1f,
                    animationSpec = tween(220),
                    label = "w",
                )
                // Unselected pills fade to transparent so the dock's nav colour shows through
                // them.
                val bg by animateColorAsState(
                    targetValue = if (selected) Ui.colors.primary else Color.Transparent,
                    animationSpec = tween(220),
                    label = "bg",
                )
                // Role.Tab with selectable exposes the selected state to accessibility services.
                // The explicit contentDescription is needed because the icon has none and the text
                // label is shown only on the selected tab.
                Row(
                    Modifier
                        .weight(weight)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .background(bg)
                        .selectable(selected = selected, role = Role.Tab, onClick = { onSelect(tab.route) })
                        .semantics { contentDescription = tab.label },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // tone switches to onPrimary on the selected pill so the icon stays readable
                    // against the primary fill.
                    val tone = if (selected) Ui.colors.onPrimary else Ui.colors.muted
                    Icon(tab.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tone)
                    // expandHorizontally and shrinkHorizontally resize the label while the weight
                    // animates, so the pill's width and its content change together.
                    AnimatedVisibility(
                        visible = selected,
                        enter = fadeIn(tween(180)) + expandHorizontally(tween(220)),
                        exit = fadeOut(tween(100)) + shrinkHorizontally(tween(200)),
                    ) {
                        // maxLines = 1 with softWrap = false keeps the label from wrapping while
                        // the pill is still narrow mid-animation.
                        Text(
                            tab.label,
                            modifier = Modifier.padding(start = Space.sm),
                            color = Ui.colors.onPrimary,
                            style = Ui.type.label.copy(fontWeight = FontWeight.SemiBold),
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
            }
        }
    }
}

/**
 * There are two paths here: a reset within the current tab, or a switch to another tab that keeps
 * each tab's own back stack.
 */
private fun goTab(nav: NavHostController, route: String, alreadySelected: Boolean) {
    // For example, with the stack home, projects, projects/5, tapping Proyek pops back to home,
    // projects. If the route is not on the back stack, as in home, projects/5 opened from Beranda,
    // popBackStack finds nothing and returns false, and the tab root is pushed above home instead.
    if (alreadySelected) {
        // Re-tapping the active tab pops back to the tab root (full detail/stack
        // reset) instead of a no-op.
        if (!nav.popBackStack(route, inclusive = false)) {
            nav.navigate(route) { popUpTo(nav.graph.findStartDestination().id) }
        }
        return
    }
    nav.navigate(route) {
        // Popping to the start destination keeps at most one tab stack above home, and saveState
        // stores the stack being left. For example, from projects/5, tapping File gives home,
        // files. Tapping Proyek later brings projects/5 back.
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        // This stops a second copy of the route from being pushed when it is already on top.
        launchSingleTop = true
        // This brings back the stack saved by the popUpTo above, if one exists for this route.
        restoreState = true
    }
}
