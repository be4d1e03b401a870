/*
 * Stand-in for the update server at http://www.update.example/mobile/android/update/ (and
 * update.example). It is not the real server: it serves the files of a folder the test sets.
 */
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

final class UpdateStub {

    static final String PREFIX = "/mobile/android/update/";
    private Path folder;

    synchronized void reset() {
        folder = null;
    }

    synchronized void setFolder(Path folder) {
        this.folder = folder == null ? null : folder.toAbsolutePath().normalize();
    }

    /** The named file of the folder, or 404. */
    synchronized Reply handle(Request r) throws IOException {
        String name = r.path.substring(PREFIX.length());
        Path file = folder == null || name.isEmpty() ? null : folder.resolve(name).normalize();
        if (file == null || !file.startsWith(folder) || !Files.isRegularFile(file)) return Reply.text(404, "no such file: " + name);
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file));
    }
}
