/*
 * Stand-in for the app's remote account/backup/storage service: the seed data model (seed.json) the
 * stand-in server starts from, for the tests, the README's start and exec:java.
 */
package com.evrinor.standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Accounts, their backed-up computers and their storage buckets, as read from seed.json. */
final class Seed {
    static final String RESOURCE = "/com/evrinor/standin/seed.json";

    Marketing marketing;
    Parts parts;
    Tls tls;
    List<Account> accounts = new ArrayList<>();

    static final class Marketing {
        long b2FreeDownloadGBPerDay;
        long b2FreeStorageGBPerMonth;
        double b2DownloadCostPerGB;
        double b2StorageCostPerGBPerMonth;
    }

    static final class Parts {
        long recommendedPartSize;
        long absoluteMinimumPartSize;
    }

    /** A self-signed certificate for 127.0.0.1 (PKCS12, base64) for the HTTPS listener. */
    static final class Tls {
        String password;
        String pkcs12Base64;
    }

    static final class Sso {
        String provider;
        String clientId;
        String redirectUri;
        String scope;
    }

    static final class Account {
        String accountId;
        String email;
        String displayName;
        /** "password" or "oauth": the challenge b2_create_session answers with. */
        String challenge;
        String password;
        boolean passwordCompromised;
        /** null, "sms" or "totp". */
        String secondFactor;
        String phone;
        String totpSecret;
        Sso sso;
        String clusterNum;
        String accountStanding;
        boolean phoneVerified;
        boolean isInB2Suspend;
        List<String> capabilities = new ArrayList<>();
        List<Computer> computers = new ArrayList<>();
        List<Bucket> buckets = new ArrayList<>();
    }

    static final class Computer {
        String displayName;
        String hguid;
        /** "mac" or "win32". */
        String hostOs;
        String licenseState;
        /** The private encryption key (its UTF-8 bytes travel hex-encoded as hexPek), or null. */
        String privateKey;
        long lastBackupMs;
        int displayLimit = 100;
        List<Folder> volumes = new ArrayList<>();

        transient Map<String, Folder> folderById;
        transient Map<String, BackupFile> fileById;

        String separator() {
            return "win32".equals(hostOs) ? "\\" : "/";
        }
    }

    /** A volume (top level, path = its path prefix such as "C:" or "") or a folder. */
    static final class Folder {
        String name;
        String path;
        boolean hidden;
        List<Folder> folders = new ArrayList<>();
        List<BackupFile> files = new ArrayList<>();

        transient String id;
        transient Folder volume;
        transient String fullPath;
    }

    static final class BackupFile {
        String name;
        String content;
        long modTimeMs;
        int tzOffsetMs;
        boolean notReady;
        boolean noDownload;

        transient String id;
        transient Folder parent;
        transient String path;
        transient byte[] bytes;
    }

    static final class Bucket {
        String bucketId;
        String bucketName;
        String bucketType;
        List<StoredFile> files = new ArrayList<>();
    }

    /** One file name in a bucket; versions holds the contents oldest first. */
    static final class StoredFile {
        String name;
        String contentType;
        long uploadTimestamp;
        Map<String, String> fileInfo;
        List<String> versions = new ArrayList<>();
    }

    static Seed load() {
        try (InputStream in = Seed.class.getResourceAsStream(RESOURCE)) {
            Seed seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
            seed.index();
            return seed;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the stand-in seed", e);
        }
    }

    /** Gives every folder and file an id (unique over the seed) and its full path on its computer. */
    private void index() {
        int[] next = {1000};
        for (Account account : accounts) {
            for (Computer computer : account.computers) {
                computer.folderById = new HashMap<>();
                computer.fileById = new HashMap<>();
                for (Folder volume : computer.volumes) {
                    volume.fullPath = (volume.path == null) ? volume.name : volume.path;
                    index(computer, volume, volume, next);
                }
            }
        }
    }

    private static void index(Computer computer, Folder volume, Folder folder, int[] next) {
        folder.id = Integer.toString(next[0]++);
        folder.volume = volume;
        computer.folderById.put(folder.id, folder);
        for (BackupFile file : folder.files) {
            file.id = Integer.toString(next[0]++);
            file.parent = folder;
            file.path = folder.fullPath + computer.separator() + file.name;
            file.bytes = file.content.getBytes(StandardCharsets.UTF_8);
            computer.fileById.put(file.id, file);
        }
        for (Folder sub : folder.folders) {
            sub.fullPath = folder.fullPath + computer.separator() + sub.name;
            index(computer, volume, sub, next);
        }
    }
}
