// Android packaging for the Maven build (run by gmavenplus in phase initialize):
// 1. resolves the AARs and jars listed in android-deps.txt (flat: their POMs can't be walked)
//    and unpacks each AAR's classes.jar, libs/*.jar and res/ into target/aar/;
// 2. puts those jars on the class path at their scope;
// 3. runs Debian's aapt on src/main/res plus every AAR's res/ into target/aapt/resources.ap_,
//    with R.java for each library package (the app's own R.java is the hand-written one);
// 4. tells Robolectric where the manifest and resource table are.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactRequest

def base = project.basedir
def target = new File(project.build.directory)
def appPackage = 'co.prironia.pay'
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def newArtifact = { g, a, v, scope, File file ->
    def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, 'jar', '', jarHandler)
    art.file = file
    art.resolved = true
    art
}

// 1. resolve the listed dependencies
def listed = new File(base, 'build/android-deps.txt').readLines().findAll { it && !it.startsWith('#') }.collect {
    def (scope, coords) = it.split('\t')
    def (g, a, v, type) = coords.split(':')
    [scope: scope == 'main' ? 'compile' : 'test', g: g, a: a, v: v, type: type]
}
def repoSystem = session.container.lookup(RepositorySystem)
def requests = listed.collect {
    new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(it.g, it.a, '', it.type, it.v), project.remoteProjectRepositories, null)
}
def results = repoSystem.resolveArtifacts(session.repositorySession, requests)
def names = listed.collect { "${it.g}:${it.a}".toString() } as Set
def artifacts = new LinkedHashSet(project.artifacts.findAll { !names.contains("${it.groupId}:${it.artifactId}".toString()) })
def aars = []
listed.eachWithIndex { d, i ->
    def file = results[i].artifact.file
    if (d.type == 'aar') aars << (d + [file: file]) else artifacts << newArtifact(d.g, d.a, d.v, d.scope, file)
}
artifacts.findAll { it.type == 'aar' }.each { art ->
    artifacts.remove(art)
    aars << [scope: art.scope, g: art.groupId, a: art.artifactId, v: art.version, file: art.file]
}

// unpack the AARs
def resDirs = [], packages = [] as LinkedHashSet, activities = []
aars.each { d ->
    def dir = new File(target, "aar/${d.g}-${d.a}-${d.v}")
    if (!new File(dir, 'classes.jar').exists()) {
        dir.mkdirs()
        new ZipFile(d.file).withCloseable { zip ->
            zip.entries().findAll { e ->
                !e.directory && (e.name in ['classes.jar', 'R.txt', 'AndroidManifest.xml'] || e.name.startsWith('res/') || e.name ==~ /libs\/[^\/]+\.jar/)
            }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(e).bytes
            }
        }
        // aapt v1 rejects <id name=…/> and the API 31 attr android:lStar in values XML
        def res = new File(dir, 'res')
        if (res.exists()) res.eachFileRecurse { f ->
            if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                f.text = f.text.replaceAll(/<id name=/, '<item type="id" name=').replaceAll(/<\/id>/, '</item>')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            }
        }
        def classes = new File(dir, 'classes.jar')
        if (!classes.exists()) new ZipOutputStream(classes.newOutputStream()).withCloseable { it.putNextEntry(new ZipEntry('META-INF/')); it.closeEntry() }
    }
    artifacts << newArtifact(d.g, d.a, d.v, d.scope, new File(dir, 'classes.jar'))
    new File(dir, 'libs').listFiles()?.each { artifacts << newArtifact(d.g, "${d.a}-${it.name}", d.v, d.scope, it) }
    if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        def text = manifest.text
        def rTxt = new File(dir, 'R.txt')
        if (rTxt.exists() && rTxt.length() > 0) packages << (text =~ /package="([^"]+)"/)[0][1]
        activities.addAll(text.findAll(/(?s)<activity\b(?:[^>]*\/>|.*?<\/activity>)/))
    }
}
// each later plugin filters the resolved set by its own scope
project.resolvedArtifacts = artifacts
project.artifacts = artifacts

// 3. aapt: merged manifest (the app's plus the libraries' activities) and resource table
def aaptDir = new File(target, 'aapt')
def rDir = new File(target, 'generated-sources/r')
[aaptDir, rDir, new File(aaptDir, 'assets')].each { it.mkdirs() }
def manifest = new File(aaptDir, 'AndroidManifest.xml')
manifest.text = new File(base, 'src/main/AndroidManifest.xml').text.replace('</application>', activities.join('\n') + '\n</application>')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
packages.remove(appPackage)
cmd += ['--extra-packages', packages.join(':'), '-J', rDir.path, '-F', new File(aaptDir, 'resources.ap_').path,
        '--output-text-symbols', aaptDir.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.waitForProcessOutput(System.out, err)
if (proc.exitValue() != 0) throw new IllegalStateException("aapt failed:\n$err")
new File(rDir, appPackage.replace('.', '/') + '/R.java').delete()
project.addCompileSourceRoot(rDir.path)

// 4. Robolectric's view of the built app
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.path}
android_merged_resources=${new File(base, 'src/main/res').path}
android_merged_assets=${new File(aaptDir, 'assets').path}
android_resource_apk=${new File(aaptDir, 'resources.ap_').path}
android_custom_package=$appPackage
"""
