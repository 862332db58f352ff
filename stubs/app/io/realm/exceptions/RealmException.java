// Stand-in for Realm's io.realm.exceptions.RealmException (the Realm database library).
package io.realm.exceptions;

public class RealmException extends RuntimeException {

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
