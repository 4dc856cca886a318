package org.quavalor.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms the {@code RemoteWebDriver} class to inject custom code
 * for retrieving javascript code coverage and storing it on disk.
 * 
 */
public class QuavaLorClassTransformer implements ClassFileTransformer {
    
    private static final String CAPABILITIES_CLASS = "org.openqa.selenium.Capabilities";
    private static final String REMOTE_WEB_DRIVER_CLASS = "org.openqa.selenium.remote.RemoteWebDriver";
    private static final Logger LOG = LoggerFactory.getLogger(QuavaLorClassTransformer.class);
    
    private final String reportFolder;
    
    public QuavaLorClassTransformer(String reportFolder) {
        this.reportFolder = reportFolder;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
            throws IllegalClassFormatException {
        // The JVM passes internal names such as org/openqa/selenium/remote/RemoteWebDriver; the
        // dotted form is needed for the comparison and the pool lookup.
        String normalizedClassName = className.replaceAll("/", ".");
        if (REMOTE_WEB_DRIVER_CLASS.equals(normalizedClassName)) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Encountered class " + REMOTE_WEB_DRIVER_CLASS + ". Starting instrumentation.");
            }
            try {
                // The default pool reads the class from the class path, not from classfileBuffer.
                final ClassPool pool = ClassPool.getDefault();
                final CtClass remoteWebDriverClass = pool.get(normalizedClassName);
                final CtClass capabilityClass = pool.get(CAPABILITIES_CLASS);
                // Only the overload taking two Capabilities is patched; if it is absent, the
                // exception leaves the class unchanged.
                final CtMethod startSession = remoteWebDriverClass.getDeclaredMethod("startSession", new CtClass[]{ capabilityClass , capabilityClass});
                addCleanupCode(startSession);
                final CtMethod quit = remoteWebDriverClass.getDeclaredMethod("quit");
                addExitCode(quit);
                byte[] byteCode = remoteWebDriverClass.toBytecode();
                // Detached so the pool does not keep these classes once the bytecode exists.
                remoteWebDriverClass.detach();
                capabilityClass.detach();
                return byteCode;
            } catch (Exception e) {
                LOG.error("Unable to instrument class " + REMOTE_WEB_DRIVER_CLASS + ".", e);
                // Returning null makes the JVM keep the class bytes it already has.
                return null;
            }
        }
        return null;
    }
    
    private void addExitCode(CtMethod method) throws CannotCompileException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Adding code for persisting coverage data.");
        }
        // escape the folder so it stays a valid string literal in the generated source
        String escapedFolder = String.valueOf(reportFolder).replace("\\", "\\\\").replace("\"", "\\\"");
        // without a report folder the file goes to the working directory
        String folder = reportFolder == null ? "(java.io.File) null" : "new java.io.File(\"" + escapedFolder + "\")";
        StringBuilder builder = new StringBuilder();
        // A random UUID name gives one file per quit call, e.g. folder/uuid.quavalor, so several
        // drivers do not overwrite each other.
        builder.append("org.apache.commons.io.FileUtils.writeStringToFile(")
                //create a new file within the configured report folder with a random uuid filename
                .append("new java.io.File(").append(folder).append(", java.util.UUID.randomUUID().toString() + \".quavalor\"),")
                //execute a method call on the client side which serializes the coverage report json to a string for us
                .append("(java.lang.String) this.executeScript(\"return jscoverage_serializeCoverageToJSON();\", new java.lang.Object[0])")
                .append(");");
        // Inserted at the start of quit, while the browser session is still open for
        // executeScript; a failed write must not keep quit from closing the session.
        method.insertBefore(logFailure(builder.toString(), "Unable to write coverage data."));
        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully added code for persisting coverage data.");
        }
    }

    private void addCleanupCode(CtMethod method) throws CannotCompileException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Adding code for cleaning up coverage data.");
        }
        // Runs only after startSession returns normally, so the script executes in the new session
        // and clears coverage left in local storage; a page without local storage must not fail the
        // session start.
        method.insertAfter(logFailure("this.executeScript(\"localStorage.removeItem('quavalor');\", new java.lang.Object[0]);",
                "Unable to clean up coverage data."));
        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully added code for cleaning up coverage data.");
        }
    }

    /** Wraps injected code so that an exception it throws is logged instead of failing the patched method. */
    private static String logFailure(String code, String message) {
        return "try { " + code + " } catch (java.lang.Exception e) { org.slf4j.LoggerFactory.getLogger(\""
                + QuavaLorClassTransformer.class.getName() + "\").error(\"" + message + "\", e); }";
    }
}
