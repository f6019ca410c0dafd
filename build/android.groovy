// Run by gmavenplus at initialize. Maven knows nothing of Android libraries (AARs), so this script
// resolves the dependency graph itself, puts each AAR's classes on the class paths, links the resources
// with aapt2 and writes the R classes and the file through which Robolectric finds the resources.
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.model.Resource
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest

import java.util.concurrent.Executors
import java.util.zip.ZipFile

File base = project.basedir
File target = new File(project.build.directory)
File gen = new File(project.properties['android.gen'])
File work = new File(target, 'android')
String appPackage = 'com.ixviria.app'
String frameworkRes = '/usr/share/android-framework-res/framework-res.apk'

RepositorySystem system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def newer = { String x, String y -> new ComparableVersion(x) <=> new ComparableVersion(y) }

// --- the dependency graph ---------------------------------------------------------------------------
// The POM declares each AAR without its dependencies; collect them all here, without the exclusions.
// Managed versions count for AARs too, and otherwise the highest version wins, as in Gradle.
Map<String, String> pinned = [:]
project.dependencyManagement?.dependencies?.each { pinned["${it.groupId}:${it.artifactId}".toString()] = it.version }

def collect = { Map<String, String> versions, boolean resolveConflicts ->
    def request = new CollectRequest()
    request.repositories = repos
    project.dependencies.each { d ->
        String v = versions["${d.groupId}:${d.artifactId}".toString()] ?: d.version
        def artifact = new DefaultArtifact(d.groupId, d.artifactId, d.classifier ?: '', d.type == 'aar' ? 'aar' : 'jar', v)
        request.addDependency(new Dependency(artifact, d.scope ?: 'compile'))
    }
    versions.each { ga, v ->
        def (g, a) = ga.split(':')
        ['jar', 'aar'].each { request.addManagedDependency(new Dependency(new DefaultArtifact(g, a, '', it, v), null)) }
    }
    def s = new DefaultRepositorySystemSession(repoSession)
    if (!resolveConflicts) s.dependencyGraphTransformer = null  // keep every version that is asked for
    system.collectDependencies(s, request).root
}

def eachNode = { root, Closure fn ->
    Set seen = Collections.newSetFromMap(new IdentityHashMap())
    def stack = [root]
    while (stack) {
        def n = stack.pop()
        if (!seen.add(n)) continue
        if (n.artifact != null) fn(n)
        stack.addAll(n.children)
    }
}

Map<String, String> versions = new HashMap(pinned)
for (int round = 1; ; round++) {
    Map<String, String> highest = [:]
    eachNode(collect(versions, false)) { n ->
        String ga = "${n.artifact.groupId}:${n.artifact.artifactId}"
        String v = n.artifact.version
        if (!pinned.containsKey(ga) && (highest[ga] == null || newer(v, highest[ga]) > 0)) highest[ga] = v
    }
    // lifecycle's modules only work together at one version
    String lifecycle = highest.findAll { it.key.startsWith('androidx.lifecycle:') }.values().max { x, y -> newer(x, y) }
    highest.keySet().findAll { it.startsWith('androidx.lifecycle:') }.each { highest[it] = lifecycle }
    Map<String, String> next = pinned + highest
    if (next == versions) break
    if (round == 8) throw new IllegalStateException('dependency versions do not settle')
    versions = next
}

// Final tree, children before parents so that a library's resources can override its dependencies'.
def root = collect(versions, true)
List nodes = []
Set seenGa = []
def postorder
postorder = { n ->
    n.children.each { postorder(it) }
    if (n.artifact != null && seenGa.add("${n.artifact.groupId}:${n.artifact.artifactId}:${n.artifact.classifier}".toString())) nodes << n
}
postorder(root)

def lrm = repoSession.localRepositoryManager
def packaging = { a ->
    def pom = new File(lrm.repository.basedir, lrm.getPathForLocalArtifact(new DefaultArtifact(a.groupId, a.artifactId, '', 'pom', a.version)))
    def m = pom.exists() ? pom.text =~ /<packaging>\s*([\w-]+)\s*<\/packaging>/ : null
    m?.find() ? m.group(1) : 'jar'
}
def requests = nodes.collect { n ->
    def a = n.artifact
    String ext = (a.extension == 'aar' || packaging(a) == 'aar') ? 'aar' : 'jar'
    new ArtifactRequest(new DefaultArtifact(a.groupId, a.artifactId, a.classifier, ext, a.version), repos, null)
}
def resolved = system.resolveArtifacts(repoSession, requests)

// --- class paths ------------------------------------------------------------------------------------
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def classpathArtifact = { a, String scope, String classifier, File file ->
    def m = new MavenArtifact(a.groupId, a.artifactId, a.version, scope, 'jar', classifier ?: null, handler)
    m.file = file
    m.resolved = true
    m
}
// the root jar of a Kotlin Multiplatform library holds metadata only; its platform jar has the code
def metadataOnly = { File jar ->
    new ZipFile(jar).withCloseable { z ->
        z.getEntry('META-INF/kotlin-project-structure-metadata.json') != null && !z.entries().find { it.name.endsWith('.class') }
    }
}

Set artifacts = new LinkedHashSet()
List libraries = []  // AARs: [name, dir, package]
File aarRoot = new File(target, 'aar')
nodes.eachWithIndex { n, i ->
    def a = resolved[i].artifact
    // runtime-scoped AndroidX dependencies are needed to compile against their users as well
    String scope = n.dependency.scope in ['test', 'provided', 'system'] ? n.dependency.scope : 'compile'
    if (a.extension != 'aar') {
        if (!metadataOnly(a.file)) artifacts << classpathArtifact(a, scope, a.classifier, a.file)
        return
    }
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
    if (!dir.isDirectory()) {
        File tmp = new File(dir.path + '.tmp')
        tmp.deleteDir()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().findAll { !it.directory }.each { e ->
                File f = new File(tmp, e.name)
                f.parentFile.mkdirs()
                f.withOutputStream { it << z.getInputStream(e) }
            }
        }
        // the Android 10 framework that aapt2 links against has no android:lStar
        File values = new File(tmp, 'res/values/values.xml')
        if (values.exists()) values.text = values.text.replaceAll(/(?m)^\s*<attr name="android:lStar"\/>\r?\n/, '')
        tmp.renameTo(dir)
    }
    File classes = new File(dir, 'classes.jar')
    if (classes.exists()) artifacts << classpathArtifact(a, scope, a.classifier, classes)
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each {
        artifacts << classpathArtifact(a, scope, 'libs-' + it.name - ~/\.jar$/, it)
    }
    def manifest = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
    libraries << [name: "${a.groupId}_${a.artifactId}-${a.version}", dir: dir, pkg: manifest.find() ? manifest.group(1) : null, scope: scope]
}
// Maven resolves a project's dependencies once per build, so these stand for compiling and testing.
project.resolvedArtifacts = artifacts
artifacts.each { log.debug("android: ${it} ${it.file}") }
log.info("android: ${artifacts.size()} class path entries, ${libraries.size()} AARs")

// --- resources --------------------------------------------------------------------------------------
def run = { List cmd ->
    def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
    String out = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd.take(2).join(' ')} failed:\n${out}")
}
def lastChange = { File dir -> def t = dir.lastModified(); dir.eachFileRecurse { t = Math.max(t, it.lastModified()) }; t }

new File(work, 'lib').mkdirs()
List<File> flats = []
def pool = Executors.newFixedThreadPool(Runtime.runtime.availableProcessors())
def jobs = libraries.findAll { new File(it.dir, 'res').list() }.collect { lib ->
    File flat = new File(work, "lib/${lib.name}.zip")
    flats << flat
    pool.submit({ if (!flat.exists()) run(['aapt2', 'compile', '--dir', "${lib.dir}/res", '-o', flat.path]) } as Runnable)
}
try { jobs*.get() } finally { pool.shutdown() }

File appRes = new File(base, 'src/main/res')
File appFlat = new File(work, 'app.zip')
if (!appFlat.exists() || lastChange(appRes) > appFlat.lastModified()) {
    appFlat.delete()
    run(['aapt2', 'compile', '--dir', appRes.path, '-o', appFlat.path])
}
flats << appFlat

// The linked manifest serves the tests only: it adds what the test libraries declare in theirs (the host
// activity of ui-test-manifest, for createComposeRule), as Android's manifest merger does for a test build.
String components = libraries.findAll { it.scope == 'test' }.collect { lib ->
    def m = new File(lib.dir, 'AndroidManifest.xml').text =~ /(?s)<application[^>]*>(.*?)<\/application>/
    m.find() ? m.group(1) : ''
}.join('')
File testManifest = new File(work, 'AndroidManifest.xml')
testManifest.text = new File(base, 'src/main/AndroidManifest.xml').text
        .replaceFirst('</application>', java.util.regex.Matcher.quoteReplacement(components + '</application>'))

gen.deleteDir()
gen.mkdirs()
File apk = new File(work, 'resources.ap_')
File symbols = new File(work, 'R.txt')
List<String> link = ['aapt2', 'link', '-I', frameworkRes, '--manifest', testManifest.path,
        '-o', apk.path, '--java', gen.path, '--output-text-symbols', symbols.path,
        '--auto-add-overlay', '--no-version-vectors',
        // this aapt2 predates manifest elements such as <property> (API 31); keep them as written
        '--warn-manifest-validation']
flats.each { link += ['-R', it.path] }
run(link)
project.addCompileSourceRoot(gen.path)

// --- library R classes ------------------------------------------------------------------------------
// Each library package gets its own R with the ids of the linked table. A package whose R the sources
// already hold is left alone, or javac would meet two classes of one name.
def parse = { File f ->
    Map<String, List<String>> m = new LinkedHashMap()
    f.eachLine { line ->
        def t = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
        if (t.find()) m["${t.group(2)} ${t.group(3)}".toString()] = [t.group(1), t.group(4)]
    }
    m
}
def linked = parse(symbols)
Map<String, Map> byPackage = new TreeMap()
libraries.each { lib ->
    File rtxt = new File(lib.dir, 'R.txt')
    if (lib.pkg && lib.pkg != appPackage && rtxt.length() > 0) byPackage.computeIfAbsent(lib.pkg) { new LinkedHashMap() }.putAll(parse(rtxt))
}
def heldBySources = { String pkg ->
    project.compileSourceRoots.findAll { it != gen.path }.any { dir ->
        new File(dir, pkg.replace('.', '/')).list()?.any { it == 'R.java' || it ==~ /R\$\w+\.java/ }
    }
}
int written = 0
byPackage.each { pkg, Map<String, List<String>> syms ->
    if (heldBySources(pkg)) { log.info("android: ${pkg}.R is in the sources, not generated"); return }
    Map<String, List<String>> byType = new TreeMap()
    syms.each { key, v ->
        def (type, name) = key.split(' ')
        def (kind, value) = linked[key] ?: v
        byType.computeIfAbsent(type) { [] } << "    public static final ${kind} ${name} = ${value.trim()};".toString()
    }
    StringBuilder src = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
    byType.each { type, fields -> src << "  public static final class ${type} {\n${fields.join('\n')}\n  }\n" }
    src << "}\n"
    File out = new File(gen, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = src.toString()
    written++
}
log.info("android: resources linked, ${written} library R classes")

// --- Robolectric ------------------------------------------------------------------------------------
File testRes = new File(target, 'generated-test-resources/robolectric')
File config = new File(testRes, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = testManifest.path
props['android_resource_apk'] = apk.path
props['android_custom_package'] = appPackage
config.withWriter { props.store(it, null) }
project.addTestResource(new Resource(directory: testRes.path))

File stubs = new File(base, 'stubs')
if (stubs.isDirectory()) project.addTestCompileSourceRoot(stubs.path)
