/*
 * Packs every file of folder args[0], in sorted name order, into one archive at args[1]: a table
 * (a count byte, then per file a name-length byte, the name, a two-byte offset from the archive's
 * start and a two-byte length) followed by the files' bytes back to back.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;

/** Packs every file of a folder into dat.pak (format read by GameCanvas.loadResourceArchive). */
public class Pack {
    public static void main(String[] args) throws IOException {
        File[] files = new File(args[0]).listFiles();
        Arrays.sort(files);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        int header = 1;
        // Each entry takes 5 bytes plus its name: names of 5 and 2 characters make a table of
        // 1+10+7 = 18 bytes, so the first file starts at offset 18.
        for (File f : files) header += 5 + f.getName().length();
        out.writeByte(files.length);
        for (File f : files) {
            byte[] data = Files.readAllBytes(f.toPath());
            out.writeByte(f.getName().length());
            out.writeBytes(f.getName());
            out.writeShort(header + body.size());
            if (data.length > 32767) throw new IOException(f + " is over 32767 bytes");
            out.writeShort(data.length);
            body.write(data);
        }
        new File(args[1]).getParentFile().mkdirs();
        table.write(body.toByteArray());
        Files.write(Paths.get(args[1]), table.toByteArray());
    }
}
