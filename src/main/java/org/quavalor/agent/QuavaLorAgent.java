package org.quavalor.agent;

import java.lang.instrument.Instrumentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java Agent entry point class. Will patch the {@code RemoteWebDriver} class to remove client side coverage
 * data from local storage when a session is started and dump it to file if the {@code RemoteWebDriver#quit()}
 * method is called.
 * 
 */
public class QuavaLorAgent {
    
    private static final Logger LOG = LoggerFactory.getLogger(QuavaLorAgent.class);
    private static final String REPORT_FOLDER = "reportDir";
    
    public static void premain(String agentArguments, Instrumentation instrumentation) {
        setup(agentArguments, instrumentation);
    }
    
    public static void agentmain(String agentArguments, Instrumentation instrumentation) {
        setup(agentArguments, instrumentation);
    }
    
    private static void setup(String agentArguments, Instrumentation instrumentation) {
        // Stays null when no reportDir value is given, and is passed on to the transformer as
        // is.
        String reportFolder = null;
        // Arguments are comma-separated key=value pairs, e.g. reportDir=target/cov; only reportDir
        // is used, other keys are logged and ignored.
        for (String argument : agentArguments == null ? new String[0] : agentArguments.split(",")) {
            String[] split = argument.split("=");
            if (REPORT_FOLDER.equals(split[0]) && split.length > 1) {
                reportFolder = split[1];
                LOG.info("Setting report folder to " + reportFolder);
            } else {
                LOG.info("Unknown agent argument: " + argument);
            }
        }
        // Every class loaded after this point passes through the transformer.
        instrumentation.addTransformer(new QuavaLorClassTransformer(reportFolder));
    }
}
