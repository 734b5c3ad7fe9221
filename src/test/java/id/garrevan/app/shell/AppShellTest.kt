/*
 * Drives the app shell with Compose tests: dock tabs, the home public switch, theme choice, the
 * file browser, log filtering and tailing, project creation and detail, the custom-domain token
 * and the Linux screen. Each test prepares files, logs or projects first, then calls open(). It
 * finds nodes by text or content description and waits up to five seconds for expected text.
 * Changes to settings are checked by polling the controller.
 */
package id.garrevan.app.shell

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import id.garrevan.app.MainActivity
import id.garrevan.app.app
import id.garrevan.app.await
import id.garrevan.app.logBus
import id.garrevan.app.core.common.LogTag
import id.garrevan.app.controller
import id.garrevan.app.core.data.ThemeMode
import id.garrevan.app.core.linux.ProjectTemplates
import id.garrevan.app.core.ui.theme.SakuTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.Base64

/** Screens composed as the app joins them: AppShell in SakuTheme inside the Hilt MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class AppShellTest {
    /**
     * The rule launches nothing: open() starts the activity through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun open() {
        app()
        // setContent replaces what MainActivity composed with AppShell inside SakuTheme(false),
        // with both callbacks doing nothing.
        ActivityScenario.launch(MainActivity::class.java).onActivity { it.setContent { SakuTheme(false) { AppShell({}, {}) } } }
        compose.waitForIdle()
    }

    private fun tab(label: String) = compose.onNodeWithContentDescription(label).performClick()

    private fun shows(text: String) {
        // The match is by substring, so a label inside longer text counts. If nothing matches
        // after five seconds, the test fails.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount(text) > 0 }
    }

    /**
     * fetchSemanticsNodes counts matches without asserting, so a count of zero is allowed here,
     * unlike with onNodeWithText.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    @Test
    fun dockOpensEachTab() {
        open()
        // The home screen shows first, before any tab is tapped.
        shows("Alamat publik")
        tab("Proyek"); shows("Belum ada proyek")
        tab("File"); shows("Akses dari komputer")
        tab("Lainnya"); shows("Log sistem")
        tab("Beranda"); shows("Web :8080")
    }

    @Test
    fun homePublicSwitchWritesTheSettings() {
        open()
        // Port 8080 starts public, so tapping the site row's switch closes it.
        compose.onNodeWithText("Situs web").performClick()
        await("8080 closed") { 8080 !in controller().settings.current.tunnelPorts }
    }

    @Test
    fun moreChangesTheTheme() {
        open()
        tab("Lainnya")
        compose.onNodeWithText("Gelap").performScrollTo().performClick()
        await("dark theme") { controller().settings.current.theme == ThemeMode.DARK }
    }

    @Test
    fun filesBrowsesIntoAFolderAndUp() {
        // The docs folder and its file are made under filesDir/srv before the screen opens, so the
        // browser lists docs.
        File(app().filesDir, "srv/docs/catatan.txt").apply { parentFile!!.mkdirs() }.writeText("hai")
        open()
        tab("File")
        compose.onNodeWithText("docs").performScrollTo().performClick()
        shows("catatan.txt")
        compose.onNodeWithContentDescription("Folder atas").performClick()
        shows("docs")
        // After going up, the file inside docs must no longer be listed.
        assertTrue(compose.onAllNodesWithTextCount("catatan.txt") == 0)
    }

    @Test
    fun logsFilterKeepsOneTag() {
        // Two log lines are made before opening: one from the SFTP password reset and one about
        // the public address for port 3000.
        controller().resetSftpPassword()
        controller().setPublic(3000, true)
        open()
        tab("Lainnya")
        compose.onNodeWithText("Log sistem").performScrollTo().performClick()
        shows("Password SFTP diganti")
        // The tab is matched by its Tab role, because the log line also contains the text SFTP.
        compose.onNode(hasText("SFTP") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        // The port 3000 line disappearing shows the filter took effect, and the SFTP line must
        // still be there.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Alamat publik untuk port 3000") == 0 }
        shows("Password SFTP diganti")
    }

    @Test
    fun logsFollowTheTailWhenSeveralLinesArriveAtOnce() {
        // 200 lines written before opening fill the list past the screen. The view must show the
        // last one, and then follow to the new last line after five more arrive together.
        repeat(200) { logBus().info(LogTag.SERVER, "baris $it") }
        open()
        tab("Lainnya")
        compose.onNodeWithText("Log sistem").performScrollTo().performClick()
        shows("baris 199")
        repeat(5) { logBus().info(LogTag.SERVER, "akhir $it") }
        shows("akhir 4")
    }

    @Test
    fun projectOpenedFromHomeGoesBackHomeAndItsTabShowsTheList() {
        open()
        // On home, the new-project entry is a text node. On the Proyek tab, it is an icon found by
        // content description.
        compose.onNodeWithText("Proyek baru").performClick()
        compose.onNodeWithText("Express").performClick()
        compose.onNodeWithText("Buat proyek").performScrollTo().performClick()
        shows("Simpan pengaturan")
        // Back from a detail opened on home returns to home, which the Web :8080 card shows.
        Espresso.pressBack()
        shows("Web :8080")
        // The new Express project's row on home is found by its type label.
        compose.onNodeWithText("Web/API · Node.js", substring = true).performScrollTo().performClick()
        shows("Simpan pengaturan")
        tab("Proyek")
        // The Proyek tab must show its list, with the new-project button, rather than the detail
        // opened earlier.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Proyek baru")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun newProjectFromATemplateOpensItsDetail() {
        open()
        tab("Proyek")
        compose.onNodeWithContentDescription("Proyek baru").performClick()
        compose.onNodeWithText("Express").performClick()
        compose.onNodeWithText("Buat proyek").performScrollTo().performClick()
        // The detail shows the app path ending in /current, the same form appPath returns.
        shows("/current")
        shows("Simpan pengaturan")
    }

    @Test
    fun detailAddsAndListsAnEnvVar() {
        runBlocking { controller().projects.create(ProjectTemplates.byId("flask")!!, "Api") }
        open()
        tab("Proyek")
        compose.onNodeWithText("Api").performClick()
        // The name typed as db url is listed and stored as DBURL, with the space removed and the
        // letters upper-cased.
        compose.onNodeWithText("NAMA").performScrollTo().performTextInput("db url")
        compose.onNodeWithText("nilai").performTextInput("sqlite://")
        compose.onNodeWithText("Tambah variabel").performScrollTo().performClick()
        shows("DBURL")
        // The check relies on the project created above having id 1.
        assertTrue(controller().projects.envNames(1).contains("DBURL"))
    }

    @Test
    fun domainSavesTheToken() {
        val token = Base64.getEncoder().encodeToString("""{"a":"akun","t":"tunnel-id","s":"rahasia-tunnel-yang-panjang"}""".toByteArray())
        open()
        tab("Lainnya")
        compose.onNodeWithText("Domain sendiri").performScrollTo().performClick()
        // The field is found by part of its placeholder. A whole install command is typed, not
        // just the token, and saving must still store a token.
        compose.onNodeWithText("eyJhIjoi", substring = true).performScrollTo().performTextInput("cloudflared service install $token")
        compose.onNodeWithText("Simpan dan sambungkan").performScrollTo().performClick()
        await("token saved") { controller().hasTunnelToken() }
    }

    @Test
    fun linuxScreenShowsTheInstalledRelease() {
        // The release file is written before opening, and the Linux screen shows its content as
        // the installed version.
        File(app().filesDir, "linux/alpine/.garrevan-release").apply { parentFile!!.mkdirs() }.writeText("3.20.3")
        open()
        tab("Lainnya")
        compose.onNodeWithText("Linux mini").performScrollTo().performClick()
        shows("Versi 3.20.3 · tanpa root")
        shows("Terpasang")
    }
}
