/*
 * Stand-in for JavaSteam's DepotManifest (see README): the name (with backslashes), size and SHA-1
 * of each file of a depot, written as a count followed by those three for each file.
 */
package in.dragonbra.javasteam.types;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class DepotManifest {
    public static final Companion Companion = new Companion();

    public final List<FileData> files;

    public DepotManifest(List<FileData> files) {
        this.files = files;
    }

    public static class FileData {
        public final String name;
        public final long size;
        public final byte[] sha1;

        public FileData(String name, long size, byte[] sha1) {
            this.name = name;
            this.size = size;
            this.sha1 = sha1;
        }
    }

    /** Writes the manifest; the stream is left open. */
    public void serialize(OutputStream output) throws IOException {
        DataOutputStream out = new DataOutputStream(output);
        out.writeInt(files.size());
        for (FileData file : files) {
            out.writeUTF(file.name);
            out.writeLong(file.size);
            out.write(file.sha1);
        }
    }

    public static class Companion {
        public DepotManifest deserialize(InputStream input) {
            try {
                DataInputStream in = new DataInputStream(input);
                List<FileData> files = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) {
                    String name = in.readUTF();
                    long size = in.readLong();
                    byte[] sha1 = new byte[20];
                    in.readFully(sha1);
                    files.add(new FileData(name, size, sha1));
                }
                return new DepotManifest(files);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
