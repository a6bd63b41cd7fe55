package com.bririrex.app.ui.widget.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a list element by element into a new list.
 */
public class ConvertFountional {

    /** Turns one element (at its index) into the element of the new list. */
    public interface Processor<E, R> {
        R process(E element, int index);
    }

    /** A null list gives an empty list. */
    public static <E, R> List<R> forEach(List<E> list, Processor<E, R> processor) {
        List<R> result = new ArrayList<R>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                result.add(processor.process(list.get(i), i));
            }
        }
        return result;
    }
}
