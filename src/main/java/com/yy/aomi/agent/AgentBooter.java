/*
 * Loads the AspectJ load-time weaving agent into the JVM this code runs in, using the Java Attach
 * API. It locates the jar or directory that holds the Agent class and reads the current process
 * id. It then attaches to that process, loads the agent with the configured argument string, and
 * detaches. If the attach classes are not on the classpath, it reaches them by reflection through
 * a class loader built over tools.jar.
 */
package com.yy.aomi.agent;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;

import org.aspectj.weaver.loadtime.Agent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentBooter {

    private static final Logger   logger        = LoggerFactory.getLogger(AgentBooter.class);
    private static final String   VM_CLASS_NAME = "com.sun.tools.attach.VirtualMachine";

    /**
     * Passed unchanged as the agent's option string to loadAgent; it stays null unless setArgs is
     * called first.
     */
    private String                args;

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public void bootAgent() {
        try {
            CodeSource codeSource = Agent.class.getProtectionDomain().getCodeSource();
            // Location of the jar or directory the Agent class was loaded from; this is what gets
            // loaded as the agent.
            URL url = codeSource.getLocation();
            String START_STR = "file:", END_STR = "!/";

            String path = url.getPath();
            // Trims only when both markers are present, e.g. "file:/opt/a.jar!/" becomes
            // "/opt/a.jar!/" and then "/opt/a.jar".
            if (path.startsWith(START_STR) && path.endsWith(END_STR)) {
                path = path.substring(START_STR.length(), path.length());
                path = path.substring(0, path.length() - END_STR.length());
            }

            File file = new File(path);
            logger.info("agent file absolutePath is: " + file.getAbsolutePath());

            // 其中runtimeMxBean名字的格式为 pid@xxxx，所以截取到 @ 时的子串
            String jvmName = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime name looks like "1234@host", so index 0 gives "1234".
            String pid = jvmName.split("@")[0];
            // 当前的进程pid 进程号
            logger.info("pid is: " + pid);

            // com.sun.tools.attach.VirtualMachine 需要去加载，否者就找不到此类
            try {
                // 通过VirtualMachine attach到当前虚拟机上去
                VirtualMachine virtualMachine = VirtualMachine.attach(pid);
                try {
                    virtualMachine.loadAgent(file.getAbsolutePath(), args);
                } finally {
                    // Detaching in finally releases the attach connection even when loadAgent
                    // throws.
                    virtualMachine.detach();
                }
            } catch (NoClassDefFoundError e) {
                // 在classpath里没有找到tools.jar 这个jar包，就需要主动地手动加载
                loadToolsLoadAgent(file, pid);
            }
        } catch (Throwable e) {
            // Every failure, including errors, is logged and swallowed, so bootAgent never throws
            // to its caller.
            logger.error("bootAgent error", e);
        }
    }

    /**
     * Does the same attach, load and detach as bootAgent, but through reflection. Failures inside
     * the invoked methods arrive wrapped in InvocationTargetException and reach bootAgent's catch.
     */
    private void loadToolsLoadAgent(File agent, String pid) throws Throwable {
        // 先主动去加载tools.jar的类
        ClassLoader toolsClassLoader = preloadToolsJar();
        // 利用反射调用API
        Class vmClazz;
        if (toolsClassLoader != null) {
            // 通过toolsClassLoader把com.sun.tools.attach.VirtualMachine 加载进jvm
            vmClazz = Class.forName(VM_CLASS_NAME, true, toolsClassLoader);
        } else {
            // A null loader also means tools.jar was not found, in which case this throws
            // ClassNotFoundException.
            vmClazz = Class.forName(VM_CLASS_NAME);
        }
        Method attachMethod = vmClazz.getMethod("attach", String.class);
        // 第一个参数为null，表示调用的是静态方法
        Object vm = attachMethod.invoke(null, pid);
        try {
            Method loadAgentMethod = vmClazz.getMethod("loadAgent", String.class, String.class);
            loadAgentMethod.invoke(vm, agent.getAbsolutePath(), args);
        } finally {
            Method detachMethod = vmClazz.getMethod("detach");
            detachMethod.invoke(vm);
        }
    }

    /**
     * Returns null both when the class is already loadable and when tools.jar cannot be found or
     * turned into a URL.
     */
    private ClassLoader preloadToolsJar() {
        try {
            // 先通过正常方式去jvm找这个类看，有木有加载到jvm中加载
            Class.forName(VM_CLASS_NAME);
            return null;
        } catch (ClassNotFoundException e) {
            URL[] urls = new URL[1];
            String envJavahome = System.getenv("JAVA_HOME");
            logger.info("JAVA_HOME from system env is: " + envJavahome);
            // Candidates are tried in order: JAVA_HOME/lib, JAVA_HOME/../lib, then java.home/lib
            // and java.home/../lib; the first one that exists wins.
            String toolsPath = envJavahome + "/lib/tools.jar";
            File file = new File(toolsPath);
            if (!file.exists()) {
                toolsPath = envJavahome + "/../lib/tools.jar";
                file = new File(toolsPath);
                if (!file.exists()) {
                    String propJavahome = System.getProperty("java.home");
                    logger.info("JAVA_HOME from system prop is: " + propJavahome);
                    toolsPath = propJavahome + "/lib/tools.jar";
                    file = new File(toolsPath);
                    if (!file.exists()) {
                        toolsPath = propJavahome + "/../lib/tools.jar";
                        file = new File(toolsPath);
                        if (!file.exists()) {
                            logger.error("Can not find tools.jar in system env or property, please check if you have install JDK and config JAVA_HOME");
                            return null;
                        }
                    }
                }
            }

            try {
                urls[0] = file.toURI().toURL();
                // 以当前线程的上下文类加载器为父加载器，创建加载tools.jar的类加载器
                return new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
            } catch (Exception ue) {
                logger.error("Load tools.jar URL error: " + toolsPath, ue);
            }
        } catch (Exception e) {
            logger.error("preloadToolsJar error", e);
        }
        return null;
    }

}
