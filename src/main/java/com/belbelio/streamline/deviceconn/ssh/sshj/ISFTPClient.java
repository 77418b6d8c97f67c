/*
 * Names the SFTP operations this code uses, with the same signatures as sshj's SFTPClient.
 * SSHClientFactory's SFTPClient subclass therefore implements it without a method of its own.
 */
package com.belbelio.streamline.deviceconn.ssh.sshj;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.RemoteResourceInfo;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The part of an sshj SFTP client used here.
 */
public interface ISFTPClient extends Closeable {
    @NonNull List<@NonNull RemoteResourceInfo> ls(@NonNull String path) throws IOException;

    /**
     * Reports on a symbolic link itself rather than on its target.
     */
    @NonNull FileAttributes lstat(@NonNull String path) throws IOException;

    void get(@NonNull String remotePath, @NonNull String localPath) throws IOException;

    void put(@NonNull String localPath, @NonNull String remotePath) throws IOException;

    /**
     * Asks the server for the absolute form of the path.
     */
    @NonNull String canonicalize(@NonNull String path) throws IOException;
}
