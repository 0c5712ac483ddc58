// Run by gmavenplus at `initialize` (see pom.xml). Maven can't open AARs, and this build has no
// Android Gradle plugin, so this script does their part:
// 1. unzips every resolved AAR under target/aar/ and hands Maven its classes.jar (with libs/*.jar
//    merged in) as the artifact's file, so kapt, kotlinc, javac and surefire see the classes;
// 2. writes the manifest the tests read (target/android/test/AndroidManifest.xml): the app's, plus
//    the activities that resource-free test AARs declare (ui-test-manifest's ComponentActivity,
//    which compose tests launch), as a merged test manifest would hold them;
// 3. runs Debian's aapt over that manifest, src/main/res and the main AARs' res/, making R for the
//    app and each AAR package (target/generated-sources/aapt) and the resource apk Robolectric
//    reads (target/android/resources.ap_);
// 4. writes BuildConfig beside R.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

File target = new File(project.build.directory)
File generated = new File(target, 'generated-sources/aapt')
File resourceApk = new File(target, 'android/resources.ap_')
[generated, resourceApk.parentFile, new File(target, 'tmp')]*.mkdirs()

def unzip = { File zip, File into ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { ZipEntry e ->
            File out = new File(into, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}

// Debian's aapt 1 rejects `<id name="x"/>` and the API 31 attribute android:lStar in AAR values.
def fixValues = { File res ->
    res.eachFileRecurse { File f ->
        if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
            String text = f.getText('UTF-8')
            String fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                .readLines().findAll { !it.contains('android:lStar') }.join('\n')
            if (fixed != text) f.setText(fixed, 'UTF-8')
        }
    }
}

def mergeJars = { List<File> jars, File out ->
    Set<String> seen = []
    new ZipOutputStream(out.newOutputStream()).withCloseable { zos ->
        jars.findAll { it.exists() }.each { jar ->
            new ZipFile(jar).withCloseable { z ->
                z.entries().findAll { !it.directory && seen.add(it.name) }.each { ZipEntry e ->
                    zos.putNextEntry(new ZipEntry(e.name))
                    z.getInputStream(e).withCloseable { zos << it }
                    zos.closeEntry()
                }
            }
        }
    }
}

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'
List<String> resArgs = []
List<String> packages = []
List<String> testActivities = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { artifact ->
    File dir = new File(target, "aar/${artifact.groupId}/${artifact.artifactId}-${artifact.version}")
    File jar = new File(dir, 'merged-classes.jar')
    if (!jar.exists()) {
        unzip(artifact.file, dir)
        File res = new File(dir, 'res')
        if (res.directory) fixValues(res)
        List<File> jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        mergeJars(jars, jar)
    }
    artifact.file = jar
    artifact.artifactHandler = handler
    File rTxt = new File(dir, 'R.txt')
    if (artifact.scope == 'test' && rTxt.exists() && rTxt.length() == 0) {
        testActivities += (new File(dir, 'AndroidManifest.xml').text =~ /(?s)<activity\b.*?(?:\/>|<\/activity>)/).collect { it }
    }
    if (artifact.scope != 'test' && rTxt.exists() && rTxt.length() > 0) {
        File res = new File(dir, 'res')
        if (res.directory) resArgs += ['-S', res.path]
        packages << new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    }
}

// The resource apk is only read by Robolectric, so it carries the test manifest.
File testManifest = new File(resourceApk.parentFile, 'test/AndroidManifest.xml')
testManifest.parentFile.mkdirs()
testManifest.text = new File(project.basedir, 'src/main/AndroidManifest.xml').text
    .replace('</application>', testActivities.collect { "    $it\n" }.join() + '    </application>')

List<String> command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
    '-M', testManifest.path, '-S', "${project.basedir}/src/main/res"] + resArgs +
    ['-I', '/usr/share/android-framework-res/framework-res.apk', '--extra-packages', packages.unique().join(':'),
     '-J', generated.path, '-F', resourceApk.path]
Process aapt = command.execute()
aapt.consumeProcessOutput(System.out, System.err)
if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: ${command.join(' ')}")

File buildConfig = new File(generated, 'com/evrerix/requestapp/BuildConfig.java')
buildConfig.parentFile.mkdirs()
buildConfig.text = """package com.evrerix.requestapp;

public final class BuildConfig {
    public static final boolean IS_ADMIN_BUILD = false;
}
"""
project.addCompileSourceRoot(generated.path)
