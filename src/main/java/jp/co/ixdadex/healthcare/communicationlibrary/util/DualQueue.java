/*
 * Holds two public linked lists, one per priority, that callers change directly; toString prints
 * them as [high/low], for example [[a, b]/[]].
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

import java.util.LinkedList;

public class DualQueue<E> {

    public enum Priority{ HIGH, LOW }

    private final String tag = DualQueue.class.getSimpleName();

    public LinkedList<E> highPriority = new LinkedList<E>();
    public LinkedList<E> lowPriority = new LinkedList<E>();


    @Override
    public String toString() {
        return "[" + highPriority + "/" + lowPriority + "]";
    }
}
