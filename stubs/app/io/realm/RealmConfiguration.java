// Stand-in for Realm's io.realm.RealmConfiguration (the Realm database library): names the file under the
// app's files dir that Realm.getInstance opens.
package io.realm;

public class RealmConfiguration {
    private final String realmFileName;
    private final RealmMigration migration;
    private final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        this.realmFileName = builder.fileName;
        this.migration = builder.migration;
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public String getRealmFileName() {
        return realmFileName;
    }

    public boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private String fileName = "default.realm";
        private RealmMigration migration;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder name(String filename) {
            this.fileName = filename;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        // A file whose content no longer fits the models is started anew instead of failing to open.
        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
