/*
 * Forms the entry-set view of an ImmutableMap, answering size, containment, partial-view status
 * and hash code by asking the map. RegularEntrySet adds an array-backed FixedList of entries that
 * handles iteration, copying, spliterators and the list view. On serialization only the map is
 * written, and on reading the map's cached entry set is returned, or created and cached.
 */
package app.core;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.Consumer;

abstract class ImmutableMapEntrySet<K, V> extends ImmutableCollection<Map.Entry<K, V>> {
    ImmutableMapEntrySet() {
    }

    abstract ImmutableMap<K, V> getMap();

    @Override
    public int size() {
        return getMap().size();
    }

    @Override
    public boolean contains(Object obj) {
        if (obj instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) obj;
            Object value = getMap().get(entry.getKey());
            // An entry counts only when its key maps to a value equal to its own; a key that is
            // absent and one that maps to null both give false.
            return value != null && value.equals(entry.getValue());
        } else {
            return false;
        }
    }

    @Override
    boolean isPartialView() {
        return getMap().isPartialView();
    }

    @Override
    public int hashCode() {
        // The Map contract defines a map's hash as the sum of its entry hashes, which is the same
        // as the Set hash of its entries.
        return getMap().hashCode();
    }

    @Override
    Object writeReplace() {
        // Only the map is written; the entry set is rebuilt from it on reading, which is why the
        // subclass fields are transient.
        return new SerializedForm<>(getMap());
    }

    static final class RegularEntrySet<K, V> extends ImmutableMapEntrySet<K, V> {
        private final transient ImmutableMap<K, V> map;
        private final transient FixedList<Map.Entry<K, V>> entryList;

        RegularEntrySet(ImmutableMap<K, V> map, Map.Entry<K, V>[] entryList) {
            // The whole array is wrapped at its full length.
            this(map, FixedList.fromArray(entryList, entryList.length));
        }

        RegularEntrySet(ImmutableMap<K, V> map, FixedList<Map.Entry<K, V>> entryList) {
            this.map = map;
            this.entryList = entryList;
        }

        @Override
        ImmutableMap<K, V> getMap() {
            return this.map;
        }

        @Override
        int copyIntoArray(Object[] array, int offset) {
            return this.entryList.copyIntoArray(array, offset);
        }

        @Override
        public UnmodifiableIterator<Map.Entry<K, V>> unmodifiableIterator() {
            return this.entryList.unmodifiableIterator();
        }

        @Override
        public Spliterator<Map.Entry<K, V>> spliterator() {
            return this.entryList.spliterator();
        }

        @Override
        public void forEach(Consumer<? super Map.Entry<K, V>> consumer) {
            this.entryList.forEach(consumer);
        }

        @Override
        FixedList<Map.Entry<K, V>> createAsList() {
            // The list view uses this set as its owning collection and shares the same entry list.
            return new ArrayWrapperList<>(this, this.entryList);
        }

        @Override
        public final Iterator iterator() {
            return entryList.unmodifiableIterator();
        }

    }

    static final class SerializedForm<K, V> implements Serializable {
        private ImmutableMap<K, V> map;

        SerializedForm(ImmutableMap<K, V> map) {
            this.map = map;
        }

        /**
         * Reuses the map's cached entry set if there is one, and otherwise creates it and stores
         * it back so later calls get the same instance.
         */
        final Object readResolve() {
            ImmutableMap<K, V> immutableMap = this.map;
            ImmutableCollection<Map.Entry<K, V>> entrySet = immutableMap.entrySet;
            if (entrySet != null) {
                return entrySet;
            }
            entrySet = immutableMap.createEntrySet();
            immutableMap.entrySet = entrySet;
            return entrySet;
        }
    }
}
