package com.ixviria.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ixviria.app.PaymentStore
import com.ixviria.app.R
import com.ixviria.app.Prefs
import com.ixviria.app.Setup

@Composable
fun IxviRiaRoot() {
  val context = LocalContext.current
  val nav = rememberNavController()
  // Start destination from cached prefs: login, first-run setup, or main.
  val start = remember { if (!Prefs(context).sessionValid()) "login" else if (!Setup.allDone(context)) "setup_first" else "main" }

  val toLogin = {
    nav.navigate("login") { popUpTo(nav.graph.id) { inclusive = true } }
  }

  NavHost(nav, startDestination = start) {
    composable("login") {
      // Whether setup is needed is checked again at sign-in, because setup may have been completed
      // under another session.
      LoginScreen(onSignedIn = {
        SignedIn.start(context)
        nav.navigate(if (Setup.allDone(context)) "main" else "setup_first") {
          // Clearing the whole graph, including login, means back from main or setup exits the app
          // instead of returning to sign-in.
          popUpTo(nav.graph.id) { inclusive = true }
        }
      })
    }
    // First-run setup: no back action.
    composable("setup_first") {
      // Setup stays off the back stack once done, so back from main never reopens the first-run
      // wizard.
      SetupScreen(firstRun = true, onBack = null, onDone = { nav.navigate("main") { popUpTo(nav.graph.id) { inclusive = true } } })
    }
    // Reopened from Me: user can back out.
    composable("setup") { back -> SetupScreen(firstRun = false, onBack = { nav.leave(back) }, onDone = { nav.leave(back) }) }
    // All logout paths go through toLogin so the graph is cleared the same way each time.
    composable("main") { MainTabs(nav, onLoggedOut = toLogin) }
    // A missing id argument becomes an empty string rather than null, so RecordScreen always gets
    // a non-null id.
    composable("record/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { b ->
      RecordScreen(b.arguments?.getString("id") ?: "", onBack = { nav.leave(b) })
    }
    composable("speaker/{sn}", arguments = listOf(navArgument("sn") { type = NavType.StringType })) { b ->
      SpeakerScreen(b.arguments?.getString("sn") ?: "", onBack = { nav.leave(b) }, onLoginNeeded = { SignedIn.logout(context); toLogin() })
    }
    composable("voice") { b -> VoiceScreen(onBack = { nav.leave(b) }) }
    composable("personal") { b -> PersonalScreen(onBack = { nav.leave(b) }) }
    composable("password") { b -> PasswordScreen(onBack = { nav.leave(b) }) }
  }
}

// Only pop if we're still actually at that entry, so a back gesture and a Done/Save tap in the
// same frame don't pop twice.
fun NavController.leave(entry: NavBackStackEntry) {
  // RESUMED is used as the test because an entry that is already being popped drops below RESUMED,
  // so a second call on the same entry does nothing instead of popping the screen underneath.
  if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) popBackStack()
}

@Composable
fun MainTabs(nav: NavController, onLoggedOut: () -> Unit) {
  // Tab values are 0 to 3; any value other than 0, 1 or 2 falls through to the Me screen.
  val context = LocalContext.current
  // Survives rotation / app being backgrounded.
  var tab by rememberSaveable { mutableIntStateOf(0) } // 0 home, 1 records, 2 speakers, 3 me
  // Lifted here so the filter set from Home and any changes made on Records persist across tab
  // switches.
  var records by rememberSaveable(stateSaver = QuerySaver) { mutableStateOf(RecordsQuery()) }
  // Keyed on Unit, so start runs once when MainTabs enters composition, not on every tab switch or
  // recomposition.
  LaunchedEffect(Unit) { SignedIn.start(context) }

  // Session ended while the app was in the background: check the cached session on every
  // foreground and sign out if it is no longer valid.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
    // Logout runs before navigating so the cached session is cleared before the login route is
    // shown.
    if (!Prefs(context).sessionValid()) { SignedIn.logout(context); onLoggedOut() }
  }
  // Back from a non-home tab returns you home first; back on home exits the app normally.
  BackHandler(enabled = tab != 0) { tab = 0 }
  // Badge on Records: count of records still to check, recomputed whenever the store version
  // changes.
  val storeVersion = rememberStoreVersion()
  // The store is read again only when storeVersion changes, not on every recomposition, so the
  // count stays in step with each store update.
  val toCheck = remember(storeVersion) { PaymentStore.get(context).toCheckCount() }
  Scaffold(containerColor = MaterialTheme.colorScheme.background, bottomBar = {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest) {
      NavigationBarItem(selected = tab == 0, onClick = { tab = 0 }, icon = { Icon(Icons.Filled.Home, null) }, label = { Text(stringResource(R.string.tab_home)) })
      // The badge is hidden at zero and capped at "99+" so it stays a fixed narrow width above 99.
      NavigationBarItem(selected = tab == 1, onClick = { tab = 1 },
        icon = { BadgedBox(badge = { if (toCheck > 0) Badge { Text(if (toCheck > 99) "99+" else "$toCheck") } }) { Icon(Icons.Filled.ReceiptLong, null) } },
        label = { Text(stringResource(R.string.tab_records)) })
      NavigationBarItem(selected = tab == 2, onClick = { tab = 2 }, icon = { Icon(Icons.Filled.Person, null) }, label = { Text(stringResource(R.string.tab_speakers)) })
      NavigationBarItem(selected = tab == 3, onClick = { tab = 3 }, icon = { Icon(Icons.Filled.Settings, null) }, label = { Text(stringResource(R.string.tab_me)) })
    }
  }) { inner ->
    // consumeWindowInsets(inner) marks the insets already applied as padding as consumed, so
    // screens below don't add them again.
    Box(Modifier.fillMaxSize().padding(inner).consumeWindowInsets(inner)) { when (tab) {
      // The query from Home replaces the current Records filter before switching tabs.
      0 -> HomeScreen(
        openRecords = { query -> records = query; tab = 1 },
        openSpeakers = { tab = 2 },
        openRecord = { id -> nav.navigate(Routes.record(id)) },
        openSetup = { nav.navigate("setup") },
      )
      1 -> RecordsScreen(query = records, onQueryChange = { records = it }, onOpenRecord = { id -> nav.navigate(Routes.record(id)) })
      // Sign-out from Speakers ends the session the same way as Me and Speaker detail: logout
      // first, then navigate to login.
      2 -> SpeakersScreen(onOpenSpeaker = { sn -> nav.navigate(Routes.speaker(sn)) }, onSignOutAll = { SignedIn.logout(context); onLoggedOut() })
      else -> MeScreen(openVoice = { nav.navigate("voice") }, openPersonal = { nav.navigate("personal") },
        openSetup = { nav.navigate("setup") },
        openPassword = { nav.navigate("password") }, onLoggedOut = { SignedIn.logout(context); onLoggedOut() })
    } }
  }
}

// Saves a RecordsQuery as a list of bundle-able values so rememberSaveable can restore it.
val QuerySaver: Saver<RecordsQuery, Any> = listSaver<RecordsQuery, Any>(
  save = { q -> listOf(q.type, q.range.name, q.customFrom, q.customTo, q.toCheck, q.search) },
  restore = { l ->
    RecordsQuery(
      type = l[0] as Int,
      range = Range.valueOf(l[1] as String),
      customFrom = l[2] as Long,
      customTo = l[3] as Long,
      toCheck = l[4] as Boolean,
      search = l[5] as String,
    )
  },
)
