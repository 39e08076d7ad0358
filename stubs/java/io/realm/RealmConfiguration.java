// Stand-in for Realm's configuration: a file name in the app's files folder, a schema version
// and the migration that brings older files up to it.
package io.realm;

import java.io.File;

public final class RealmConfiguration {
    private final File file;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        // Built before Realm.init, the path has no folder, while Realm's builder throws instead.
        file = new File(Realm.getFilesDir(), builder.name);
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    File getFile() {
        return file;
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    public static final class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Negative versions are kept here, while Realm rejects them.
         */
        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
