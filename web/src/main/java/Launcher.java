import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Launcher class loader for applications packaged in a jar or war.
 *
 * <p>
 * It supports loading of jars and classes from configured directories of the
 * launching archive and adding of default main class arguments. <br/>
 * It enables java system properties configuration and java version check.<br/>
 * All configuration is provided via the Launcher.cfg resource.<br/>
 * The configured libraries (jars) and classes are unpacked into a temporary
 * directory, which is removed on shutdown.
 * </p>
 */
public class Launcher extends URLClassLoader {
	// CHECKSTYLE:OFF

	private static final String CFG_DIR_CLASSES = "dir.classes";
	private static final String CFG_DIR_LIBS = "dir.libs";
	private static final String CFG_JAVA_MIN_VERSION = "java.minimum.version";
	private static final String CFG_JAVA_REQUIRED_JDK = "java.required.jdk";
	private static final String CFG_JAVA_SYSTEM_PROPERTIES = "java.system.properties";
	private static final String CFG_MAIN_CLASS = "main.class";
	private static final String CFG_MAIN_CLASS_DEFAULT_ARGS = "main.class.default.args";

	private static final String CFG_RESOURCE_PATH = "/Launcher.cfg";

	private static final boolean CLEANUP_ENABLED = true;

	private static final String NL = System.getProperty("line.separator");

	private String[] defaultArgs;
	private Set<String> dirsClasses;
	private Set<String> dirsLibs;
	private String javaMinimumVersion;
	private boolean javaRequiredJdk;
	private Map<String, String> javaSystemProperties;
	private String mainClass;
	private File tmpRootDir;

	// CHECKSTYLE:ON

	/**
	 * Constructs a new Launcher.
	 *
	 * @param codeSourceUrl
	 *            the URL where this class is loaded from
	 * @throws IOException
	 *             in case of configuration or loading error
	 */
	public Launcher(final URL codeSourceUrl) throws IOException {
		// Starts with no URLs; extracted jars and class dirs are added later via addURL. The
		// parent is the context loader of the constructing thread.
		super(new URL[0], Thread.currentThread().getContextClassLoader());

		// Configuration must come first, because the checks and extraction below read the fields
		// it fills.
		configure(codeSourceUrl);

		checkRequiredJdk();
		checkJavaVersion();

		// System properties are set before the archive is unpacked and before the main class is
		// loaded, so code run later sees them.
		setJavaSystemProperties();

		tmpRootDir = prepareClassLoader(codeSourceUrl);

		printClassLoaderHierarchy();

		if (CLEANUP_ENABLED) {
			Runtime.getRuntime().addShutdownHook(new Thread() {

				@Override
				public void run() {
					System.out.println("Shutting down "
							+ Launcher.class.getSimpleName() + "...");
					// Null when not started from a jar or war, because nothing was extracted.
					if (tmpRootDir != null) {
						deleteFileOrDir(tmpRootDir);
					}
				}

			});
		}
	}

	/**
	 * Closes a {@link Closeable} log any error.
	 *
	 * @param closeable
	 *            the closable
	 */
	private static void close(final Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				System.err.println("Error closing: " + closeable);
				e.printStackTrace();
			}
		}
	}

	/**
	 * The main method.
	 *
	 * @param args
	 *            arguments
	 */
	public static void main(final String[] args) {
		ProtectionDomain protectionDomain = Launcher.class.getProtectionDomain();
		CodeSource codeSource = protectionDomain.getCodeSource();
		URL codeSourceLocation = codeSource.getLocation();
		try {
			Launcher launcher = new Launcher(codeSourceLocation);
			// Installed as context loader before the main class loads, so libraries that look up
			// classes or resources through the context loader also find the extracted entries.
			Thread.currentThread().setContextClassLoader(launcher);
			List<String> mainClassArgs = new ArrayList<String>();
			// Configured default arguments come first, followed by the command-line arguments in
			// order.
			mainClassArgs.addAll(Arrays.asList(launcher.defaultArgs));
			mainClassArgs.addAll(Arrays.asList(args));
			Class<?> mainClass = launcher.loadClass(launcher.mainClass);
			launcher.invokeMainClass(mainClass, mainClassArgs
					.toArray(new String[mainClassArgs.size()]));
		} catch (Exception e) {
			System.err.println("-------------------------------------------------------------------------------");
			System.err.println("Error occurred launching the application, details follow.");
			System.err.println();
			e.printStackTrace();
			System.err.println("-------------------------------------------------------------------------------");
			// Any failure, including an exception thrown by the application's main, ends the JVM
			// with status -1.
			System.exit(-1);
		}
	}

	/**
	 * Hides the slf4j binding from lookups made through the Jetty web
	 * application class loader (to mute slf4j error on multiple bindings).
	 */
	@Override
	public Enumeration<URL> getResources(final String name) throws IOException {
		if ("org/slf4j/impl/StaticLoggerBinder.class".equals(name)) {
			// The call stack is inspected to find out who is asking. Only lookups with Jetty's
			// WebAppClassLoader somewhere on the stack get an empty result; every other caller
			// still sees the binding.
			Throwable e = new Throwable();
			e.fillInStackTrace();
			boolean fromWebAppClassLoader = false;
			for (StackTraceElement ste : e.getStackTrace()) {
				if ("org.eclipse.jetty.webapp.WebAppClassLoader".equals(ste
						.getClassName())) {
					fromWebAppClassLoader = true;
					break;
				}
			}
			if (fromWebAppClassLoader) {
				return Collections.<URL>emptyEnumeration();
			}
		}
		return super.getResources(name);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * Libraries are loaded first from this class loader and then parent is
	 * consulted.
	 * </p>
	 */
	@Override
	protected Class<?> loadClass(final String name, final boolean resolve)
			throws ClassNotFoundException {
		// Child-first lookup: this loader's own URLs are searched before the parent, so bundled
		// libraries take precedence over same-named classes on the parent path. Only a
		// ClassNotFoundException from findClass falls through to the parent.
		try {
			Class<?> clazz = findLoadedClass(name);
			if (clazz == null) {
				clazz = findClass(name);
				if (resolve) {
					resolveClass(clazz);
				}
			}
			return clazz;
		} catch (ClassNotFoundException e) {
			// let parent lookup for it
		}
		return super.loadClass(name, resolve);
	}

	/**
	 * Checks the java runtime version against the value of
	 * {@link #javaMinimumVersion}.
	 */
	private void checkJavaVersion() {
		Properties props = System.getProperties();
		String javaRuntimeVersion = props.getProperty("java.runtime.version");
		// Exactly three dot-separated parts are required, but only the first two are parsed. For
		// example "1.8.0_292-b10" splits into "1", "8" and "0_292-b10", so the suffix in the third
		// part is never checked.
		String[] javaRuntimeVersionParts = javaRuntimeVersion.split("\\.");
		if (javaRuntimeVersionParts.length != 3) {
			throw new LauncherException("Value of the java.runtime.version system property"
					+ " expected in <major>.<minor>.<maintenance> format."
					+ " Actual value: " + javaRuntimeVersion);
		}

		String[] minJavaRuntimeVersionParts = javaMinimumVersion.split("\\.");
		if (minJavaRuntimeVersionParts.length != 2) {
			throw new LauncherException("Value of the " + CFG_JAVA_MIN_VERSION
					+ " configuration property expected in <major>.<minor> format."
					+ " Actual value: " + javaMinimumVersion);
		}

		int[] javaRuntimeVersionPartsInt = new int[javaRuntimeVersionParts.length];
		for (int i = 0; i < 2; i++) {
			try {
				javaRuntimeVersionPartsInt[i] = Integer
						.parseInt(javaRuntimeVersionParts[i]);
			} catch (NumberFormatException e) {
				throw new LauncherException("Major and minor parts of the "
						+ "java.runtime.version system property value "
						+ '(' + javaRuntimeVersion + ") must be numbers.");
			}
		}

		// Parts are compared from major to minor. A minimum of "1.7" against runtime 1.8 gives 1
		// == 1 (go on), then 7 < 8 (stop, accepted). A minimum of "1.9" fails on 9 > 8.
		for (int partIndex = 0; partIndex < minJavaRuntimeVersionParts.length; partIndex++) {
			try {
				int javaMinVersionPartInt = Integer
						.parseInt(minJavaRuntimeVersionParts[partIndex]);
				if (javaMinVersionPartInt > javaRuntimeVersionPartsInt[partIndex]) {
					throw new LauncherException("Minimum required Java runtime version "
							+ "to launch the application is: " + javaMinimumVersion
							+ ". Actual Java runtime version is: " + javaRuntimeVersion);
				}
				// a higher major part makes the minor part irrelevant
				if (javaMinVersionPartInt < javaRuntimeVersionPartsInt[partIndex]) {
					break;
				}
			} catch (NumberFormatException e) {
				throw new LauncherException("Major and minor parts of the "
						+ CFG_JAVA_MIN_VERSION + " configuration property value "
						+ '(' + javaMinimumVersion + ") must be numerical.");
			}
		}
	}

	/**
	 * Checks if the {@link #javaRequiredJdk} configuration property set to
	 * true, if yes, checks that the appropriate Java runtime will be used.
	 */
	private void checkRequiredJdk() {
		if (javaRequiredJdk) {
			// Null when the running Java has no bundled compiler, as on a plain JRE.
			JavaCompiler javaCompiler = ToolProvider.getSystemJavaCompiler();
			if (javaCompiler == null) {
				throw new LauncherException("You must use JDK to run this application.");
			}
		}
	}

	/**
	 * Configures the launcher from the {@value #CFG_RESOURCE_PATH} resource.
	 *
	 * @param codeSourceUrl
	 *            the URL where this class is loaded from
	 * @throws IOException
	 *             in case of configuration error.
	 */
	private void configure(final URL codeSourceUrl) throws IOException {
		InputStream ins = null;
		try {
			ins = Launcher.class.getResourceAsStream(CFG_RESOURCE_PATH);
			if (ins == null) {
				throw new LauncherException("Missing configuration resource: "
						+ CFG_RESOURCE_PATH);
			}

			Properties props = new Properties();
			props.load(ins);

			// java.required.jdk, java.minimum.version and main.class are mandatory. The remaining
			// keys may be absent.
			String javaRequiredJdkStr = props.getProperty(CFG_JAVA_REQUIRED_JDK);
			if (javaRequiredJdkStr == null) {
				throw new LauncherException("Missing " + CFG_JAVA_REQUIRED_JDK
						+ " configuration property.");
			}
			// Anything other than "true" (case-insensitive) counts as false.
			javaRequiredJdk = Boolean.parseBoolean(javaRequiredJdkStr);

			javaMinimumVersion = props.getProperty(CFG_JAVA_MIN_VERSION);
			if (javaMinimumVersion == null) {
				throw new LauncherException("Missing " + CFG_JAVA_MIN_VERSION
						+ " configuration property.");
			}

			javaSystemProperties = parseJavaSystemProperties(props
					.getProperty(CFG_JAVA_SYSTEM_PROPERTIES));

			dirsClasses = parseDirs(props.getProperty(CFG_DIR_CLASSES));
			dirsLibs = parseDirs(props.getProperty(CFG_DIR_LIBS));

			mainClass = props.getProperty(CFG_MAIN_CLASS);
			if (mainClass == null) {
				throw new LauncherException("Missing " + CFG_MAIN_CLASS
						+ " configuration property.");
			}

			defaultArgs = getDefaultMainClassArguments(
					props.getProperty(CFG_MAIN_CLASS_DEFAULT_ARGS), codeSourceUrl);
		} finally {
			close(ins);
		}
	}

	/**
	 * Copies entry from the running jar into the target directory.
	 *
	 * @param targetDir
	 *            the target directory
	 * @param jarFile
	 *            the source jar / war
	 * @param jarEntry
	 *            the source jar entry
	 * @return the target file
	 * @throws IOException
	 *             in case of error
	 */
	private File copyFileEntry(final File targetDir, final JarFile jarFile,
			final JarEntry jarEntry) throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			File targetFile = new File(targetDir, jarEntry.getName());
			// Entry names with '/' produce nested directories below targetDir.
			if (!targetFile.getParentFile().exists()
					&& !targetFile.getParentFile().mkdirs()) {
				throw new IOException("Error creating directory: "
						+ targetFile.getParentFile());
			}
			input = jarFile.getInputStream(jarEntry);
			output = new FileOutputStream(targetFile);
			byte[] buffer = new byte[4096];
			int readCount;
			while ((readCount = input.read(buffer)) != -1) {
				output.write(buffer, 0, readCount);
			}
			return targetFile;
		} finally {
			// Closing errors are only logged, so both streams get closed and the original
			// exception is not masked.
			close(input);
			close(output);
		}
	}

	/**
	 * Delete on exit the last file in chain and all parents up to the root
	 * directory, but not the root directory itself.
	 *
	 * @param root
	 *            the root directory
	 * @param file
	 *            a file to delete on exit
	 */
	private void deleteAllOnExit(final File root, final File file) {
		File f = file;
		while (!f.equals(root)) {
			// File.deleteOnExit deletes in reverse order of registration, so registering the file
			// before its parents removes the children first. The file must lie under root, or the
			// walk reaches a null parent.
			f.deleteOnExit();
			f = f.getParentFile();
		}
	}

	/**
	 * Deletes directory specified by {@code file} recursively.
	 *
	 * @param file
	 *            either a directory or a regular file.
	 */
	private void deleteFileOrDir(final File file) {
		// listFiles returns null for a regular file, which ends the recursion at leaves.
		File[] subFiles = file.listFiles();
		if (subFiles != null) {
			for (File subFile : subFiles) {
				deleteFileOrDir(subFile);
			}
		}
		file.delete();
	}

	/**
	 * Returns class loader hierarchy information as string.
	 *
	 * @param cl
	 *            a class loader
	 * @return white-space separated class loader hierarchy information
	 */
	private String getClassLoaderInfo(final ClassLoader cl) {
		StringBuilder sb = new StringBuilder();
		ClassLoader parent = cl;
		while (parent != null) {
			sb.append("  ").append(parent);
			URL[] urls = getClassLoaderURLs(parent);
			if (urls != null) {
				if (urls.length == 0) {
					sb.append(NL).append("    empty URLs").append(NL);
				}
				for (URL url : urls) {
					sb.append(NL).append("    ").append(url);
				}
				if (urls.length > 0) {
					sb.append(NL);
				}
			} else {
				// Reached only when getURLs() itself returned null, since the lookup defaults to
				// an empty array.
				sb.append(NL).append("    no URLs").append(NL);
			}
			parent = parent.getParent();
		}
		return sb.toString();
	}

	/**
	 * Tries to invoke {@link URLClassLoader#getURLs() getURLs()} method on the
	 * provided class loader instance.
	 *
	 * @param cl
	 *            class loader instance
	 *
	 * @return URLs of the class loader or empty array if
	 *         {@link URLClassLoader#getURLs() getURLs()} can't be invoked on
	 *         this class loader
	 */
	private URL[] getClassLoaderURLs(final ClassLoader cl) {
		URL[] urls = new URL[0];
		try {
			Class<?> returnType = urls.getClass();
			Class<?>[] parameterTypes = new Class[0];
			Method getURLs;
			// Reflection lets any loader with a public getURLs() returning URL[] be listed, not
			// only URLClassLoader subclasses. Loaders without one yield the empty default.
			getURLs = cl.getClass().getMethod("getURLs", parameterTypes);
			if (returnType.isAssignableFrom(getURLs.getReturnType())) {
				Object[] args = new Object[0];
				urls = (URL[]) getURLs.invoke(cl, args);
			}
		} catch (NoSuchMethodException e) {
			// return default
		} catch (IllegalAccessException e) {
			// return default
		} catch (InvocationTargetException e) {
			// return default
		}
		return urls;
	}

	/**
	 * Retrieves and parses the default main class argument from the provided
	 * arguments line expression.
	 *
	 * <p>
	 * The argument expression is formatted in {@link MessageFormat} style,
	 * where {0} is replaced by the code source's URL. The result is split on
	 * spaces.
	 * </p>
	 *
	 * @param defaultArgsLine
	 *            arguments line expression, e.g.
	 *            <code>-Dlog4j.configuration=file:{0}</code>
	 * @param codeBaseUrl
	 *            URL code base, e.g.
	 *            <code>file:/opt/MyApp-2.0/MyApp.jar</code>
	 * @return an array of parsed elements from the arguments line expression,
	 *         never null
	 */
	private String[] getDefaultMainClassArguments(final String defaultArgsLine,
			final URL codeBaseUrl) {
		if (defaultArgsLine != null && !defaultArgsLine.trim().isEmpty()) {
			// MessageFormat treats single quotes and braces specially, so the configured line must
			// follow its syntax. For example "--base {0}" becomes "--base file:/opt/app.jar".
			String argsLineExp = MessageFormat.format(defaultArgsLine,
					new Object[] {codeBaseUrl });
			// The split is on single spaces. "a  b" yields "a", "", "b", and the empty string is
			// passed on as an argument.
			String[] args = argsLineExp.split(" ");
			for (int i = 0; i < args.length; i++) {
				args[i] = args[i].trim();
			}
			return args;
		}
		return new String[0];
	}

	/**
	 * Invokes the main method (static method) on the provided main class.
	 *
	 * @param mainClass
	 *            the main class
	 * @param mainClassArgs
	 *            the main class' arguments
	 * @throws Exception
	 *             in case of invokation error
	 */
	private void invokeMainClass(final Class<?> mainClass, final String[] mainClassArgs)
			throws Exception {
		// getMethod finds only public methods. The checks below then reject a non-static or
		// non-void main.
		Method method = mainClass.getMethod("main", new Class[] {String[].class });
		method.setAccessible(true);
		int mods = method.getModifiers();
		if (method.getReturnType() != void.class || !Modifier.isStatic(mods)
				|| !Modifier.isPublic(mods)) {
			throw new LauncherException("public static void main(String[] args)"
					+ " method not found in: " + mainClass);
		}
		try {
			System.out.println("Executing " + mainClass.getName()
					+ "#main w/ arguments:");
			for (int i = 0; i < mainClassArgs.length; i++) {
				System.out.println("[arg" + i + "] = " + mainClassArgs[i]);
			}
			// Exceptions thrown by main arrive wrapped in InvocationTargetException and propagate
			// to the caller.
			method.invoke(null, new Object[] {mainClassArgs });
		} catch (IllegalAccessException e) {
			// Method is found public
		}
	}

	/**
	 * Determines if a file is a jar.
	 *
	 * @param fileName
	 *            file name (e.g. foo.jar).
	 * @return true if the file name denotes a jar
	 */
	private boolean isJar(final String fileName) {
		return fileName != null && fileName.toLowerCase().endsWith(".jar");
	}

	/**
	 * Determines if a file is a war.
	 *
	 * @param fileName
	 *            file name (e.g. foo.war).
	 * @return true if the file name denotes a war
	 */
	private boolean isWar(final String fileName) {
		return fileName != null && fileName.toLowerCase().endsWith(".war");
	}

	/**
	 * Parses list of directories.
	 *
	 * @param dirList
	 *            colon separated list of directories
	 * @return set of directories with ensured trailing slash
	 */
	private Set<String> parseDirs(final String dirList) {
		Set<String> dirSet = new LinkedHashSet<String>();
		if (dirList != null) {
			// Entries are colon-separated and always end with '/'. "lib: classes" gives "lib/" and
			// "classes/".
			String[] dirs = dirList.split(":");
			for (int i = 0; i < dirs.length; i++) {
				dirs[i] = dirs[i].trim();
				if (!dirs[i].endsWith("/")) {
					dirs[i] += '/';
				}
			}
			dirSet.addAll(Arrays.asList(dirs));
		}
		return dirSet;
	}

	/**
	 * Parses the list of java system properties. <br/>
	 * The multiple properties are separated by -D switch, e.g.
	 * <code>-D{prop-name}={property-value} -D{prop-name}={property-value}</code>.
	 *
	 * @param javaSystemProperties
	 *            -D separated system properties expression
	 * @return map of java system properties.
	 */
	private Map<String, String> parseJavaSystemProperties(
			final String javaSystemProperties) {
		if (javaSystemProperties != null && !javaSystemProperties.trim().isEmpty()) {
			// Splitting on "-D" cuts anywhere that text appears, including inside a value. "-Da=1
			// -Db" gives {a=1, b=""}. A name without '=' or ending in '=' gets an empty value, and
			// a repeated name keeps the last value.
			String[] propsStr = javaSystemProperties.split("-D");
			Map<String, String> propsMap = new LinkedHashMap<String, String>(propsStr.length);
			for (String propStr : propsStr) {
				propStr = propStr.trim();
				if (!propStr.isEmpty()) {
					int i = propStr.indexOf('=');
					String propName = propStr
							.substring(0, i == -1 ? propStr.length() : i).trim();
					String propValue = "";
					if (i != -1 && i < (propStr.length() - 1)) {
						propValue = propStr.substring(i + 1).trim();
					}
					propsMap.put(propName, propValue);
				}
			}
			return propsMap;
		}
		return Collections.emptyMap();
	}

	/**
	 * Prepares this class loader by copying all required entries from the
	 * Launcher's jar (or war) into the temporary directory.
	 *
	 * @param codeSourceUrl
	 *            URL to this class
	 * @return the temporary directory, or null if not launched from a jar or
	 *         war
	 * @throws IOException
	 *             in case of any file error
	 */
	private File prepareClassLoader(final URL codeSourceUrl) throws IOException {
		// The URL's file part names the archive; the archive is opened by the file the URL decodes to.
		String rootArchiveName = codeSourceUrl.getFile();
		if (isJar(rootArchiveName) || isWar(rootArchiveName)) {
			File tmpDir = new File(System.getProperty("java.io.tmpdir"),
					Launcher.class.getSimpleName() + '-'
							+ System.currentTimeMillis());
			// mkdirs returns false if the millisecond-stamped directory already exists, which
			// aborts the launch with an IOException.
			if (tmpDir.mkdirs()) {
				tmpDir.deleteOnExit();
				try (JarFile jarFile = new JarFile(new File(URI.create(codeSourceUrl.toString())))) {
					Enumeration<JarEntry> entries = jarFile.entries();
					while (entries.hasMoreElements()) {
						JarEntry entry = entries.nextElement();
						String entryName = entry.getName();
						for (String dir : dirsLibs) {
							if (!entry.isDirectory() && isJar(entryName)) {
								// A jar qualifies when its entry path starts with a configured lib
								// dir. The special dir "./" (from a configured ".") instead matches
								// jars at the archive root, i.e. names without any '/'.
								if (entryName.startsWith(dir)) {
									File file = copyFileEntry(tmpDir, jarFile, entry);
									// Every extracted file and its parent dirs are also registered for
									// deletion on exit, in addition to the shutdown hook's recursive
									// delete.
									deleteAllOnExit(tmpDir, file);
									addURL(file.toURI().toURL());
								} else if ("./".equals(dir) && !entryName.contains("/")) {
									File file = copyFileEntry(tmpDir, jarFile, entry);
									deleteAllOnExit(tmpDir, file);
									addURL(file.toURI().toURL());
								}
							}
						}
						for (String dir : dirsClasses) {
							if (entryName.startsWith(dir)) {
								if (entry.isDirectory()) {
									// Only the directory entry that equals the configured dir itself
									// becomes a classpath URL. Files beneath it are merely extracted
									// into that tree.
									if (entryName.equals(dir)) {
										File file = new File(tmpDir, entry.getName());
										if (!file.mkdirs()) {
											throw new IOException("Error creating directory: " + file);
										}
										deleteAllOnExit(tmpDir, file);
										addURL(file.toURI().toURL());
									}
								} else {
									File file = copyFileEntry(tmpDir, jarFile, entry);
									deleteAllOnExit(tmpDir, file);
								}
							}
						}
					}
				}
				return tmpDir;
			} else {
				throw new IOException("Error creating root dir: " + tmpDir);
			}
		}
		return null;
	}

	/**
	 * Outputs the Launcher's class loader hierarchy information.
	 */
	private void printClassLoaderHierarchy() {
		StringBuilder clMsg = new StringBuilder("**** ")
				.append(Launcher.class.getSimpleName())
				.append(" ClassLoader Hierarchy ");
		// Pads the header with '*' up to 79 characters to match the closing rule.
		for (int i = clMsg.length(); i < 79; i++) {
			clMsg.append('*');
		}
		clMsg.append(NL);
		clMsg.append(getClassLoaderInfo(this));
		clMsg.append("*******************************************************************************");
		System.out.println(clMsg.toString());
	}

	/**
	 * Sets the java system properties only for those that are not already set
	 * (i.e. they do not exist).
	 *
	 */
	private void setJavaSystemProperties() {
		if (!javaSystemProperties.isEmpty()) {
			Map<String, String> setSystemProperties = new LinkedHashMap<String, String>();
			Map<String, String> notSetSystemProperties = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> entry : javaSystemProperties.entrySet()) {
				// A value already present, for instance one given with -D on the command line,
				// wins over the configured one and is only reported.
				if (System.getProperty(entry.getKey()) == null) {
					System.setProperty(entry.getKey(), entry.getValue());
					setSystemProperties.put(entry.getKey(), entry.getValue());
				} else {
					notSetSystemProperties.put(entry.getKey(), entry.getValue());
				}
			}

			if (!setSystemProperties.isEmpty()) {
				System.out.println("Launcher is setting configured Java system properties:");
				for (Map.Entry<String, String> entry : setSystemProperties.entrySet()) {
					System.out.println(entry.getKey() + '=' + entry.getValue());
				}
			}

			if (!notSetSystemProperties.isEmpty()) {
				System.out.println("Launcher is ignoring configured Java system properties:");
				for (Map.Entry<String, String> entry : notSetSystemProperties.entrySet()) {
					System.out.println(entry.getKey() + '=' + entry.getValue());
				}
			}
		}

	}

}
