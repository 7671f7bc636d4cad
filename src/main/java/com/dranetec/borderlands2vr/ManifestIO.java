/*
 * Wraps DepotManifest serialization and deserialization in 64 KiB buffered streams, and the caller
 * keeps ownership of the streams it passes in.
 */
package com.dranetec.borderlands2vr;

import in.dragonbra.javasteam.types.DepotManifest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ManifestIO
{

    public static void serialize(DepotManifest manifest, OutputStream output) throws IOException
    {
        BufferedOutputStream buffered = new BufferedOutputStream(output, 64 * 1024);
        manifest.serialize(buffered);
        // Without this flush, the end of the manifest would stay in the buffer, which is never
        // closed.
        buffered.flush();
    }

    public static DepotManifest deserialize(DepotManifest.Companion companion, InputStream input)
    {
        BufferedInputStream buffered = new BufferedInputStream(input, 64 * 1024);
        return companion.deserialize(buffered);
    }
}
