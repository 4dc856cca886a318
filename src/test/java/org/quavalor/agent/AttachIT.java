package org.quavalor.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;

import com.sun.tools.attach.VirtualMachine;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs in a JVM started without {@code -javaagent}: the agent is attached before RemoteWebDriver loads. */
public class AttachIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void attachedAgentWritesCoverageOnQuit() throws Exception {
        File reports = temp.newFolder();
        VirtualMachine vm = VirtualMachine.attach(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        // attached with no options too; the later transformer's class bytes win
        vm.loadAgent(System.getProperty("agent.jar"));
        vm.loadAgent(System.getProperty("agent.jar"), "reportDir=" + reports);
        vm.detach();
        Browser.start(temp.newFolder()).quit();
        File[] written = reports.listFiles();
        assertEquals(1, written.length);
        assertEquals(Browser.COVERAGE, FileUtils.readFileToString(written[0], StandardCharsets.UTF_8));
    }
}
