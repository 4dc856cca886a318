/*
 * Runs sessions through Browser in a JVM that has the agent loaded, then checks the result on disk
 * and in the browser. It checks that each quit adds a new report file holding the page's coverage.
 * It checks that a new session on a reused profile no longer has the stored 'quavalor' key. It
 * also checks that a page with neither a coverage function nor localStorage still starts and
 * quits.
 */
package org.quavalor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.chrome.ChromeDriver;

/** Runs in a JVM started with {@code -javaagent:} the built jar and {@code reportDir=target/quavalor}. */
public class QuavaLorAgentIT {

    private static final File REPORTS = new File("target/quavalor");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void quitWritesPageCoverageToNewReportFile() throws IOException {
        // The folder may hold reports from earlier runs, so only names that appear after this
        // snapshot count.
        List<String> before = reports();
        Browser.start(temp.newFolder()).quit();
        Browser.start(temp.newFolder()).quit();
        List<String> written = reports();
        // Two quits should leave exactly two new names.
        written.removeAll(before);
        assertEquals(2, written.size());
        for (String name : written) {
            // Stripping ".quavalor" must leave a UUID; otherwise fromString throws and the test
            // fails.
            UUID.fromString(name.substring(0, name.length() - ".quavalor".length()));
            assertEquals(Browser.COVERAGE, FileUtils.readFileToString(new File(REPORTS, name), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void sessionStartRemovesStoredCoverage() throws IOException {
        // Both sessions reuse this profile, so the second session would see the key set by the
        // first one.
        File profile = temp.newFolder();
        ChromeDriver first = Browser.start(profile);
        first.executeScript("localStorage.setItem('quavalor', 'old');");
        first.quit();
        ChromeDriver second = Browser.start(profile);
        try {
            assertNull(second.executeScript("return localStorage.getItem('quavalor');"));
        } finally {
            second.quit();
        }
    }

    @Test
    public void sessionStartsAndQuitsOnPageWithoutCoverageOrLocalStorage() throws IOException {
        // "data:," is an empty page that has no coverage script and no usable localStorage.
        ChromeDriver driver = Browser.start(temp.newFolder(), "data:,");
        driver.quit();
        // A null session id shows that quit finished.
        assertNull(driver.getSessionId());
    }

    private static List<String> reports() {
        String[] names = REPORTS.list((folder, name) -> name.endsWith(".quavalor"));
        // list returns null when the folder does not exist yet. Copying into an ArrayList lets
        // callers use removeAll.
        return new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
    }
}
