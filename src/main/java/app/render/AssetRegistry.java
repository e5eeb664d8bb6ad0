/*
 * Keeps assets in a map keyed by id, refusing to overwrite an existing key and offering reverse
 * lookups that compare values by identity. The map passed to the constructor is stored itself, so
 * changes made through either reference are visible to the other, and the iterator and
 * assetIterable views are live views of it.
 */
package app.render;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class AssetRegistry<AssetKey, Asset> implements Iterable<Entry<AssetKey, Asset>> {

    protected final Map<AssetKey, Asset> entries;

    public AssetRegistry() {
        this(new HashMap<AssetKey, Asset>());
    }

    public AssetRegistry(final Map<AssetKey, Asset> map) {
        entries = map;
    }

    /**
     * Throws even when the key is present with a null value; remove the key first to replace an
     * entry.
     */
    public void add(final AssetKey aID, final Asset aInstance) throws IllegalArgumentException {
        if (contains(aID)) throw new IllegalArgumentException();
        entries.put(aID, aInstance);
    }

    public Asset get(final AssetKey aID) {
        return entries.get(aID);
    }

    /**
     * Linear scan using == rather than equals; when one instance sits under several keys, the
     * first key in the map's iteration order is returned, and null if there is none.
     */
    public AssetKey getKey(final Asset aAsset) {
        for (final Entry<AssetKey, Asset> entry : entries.entrySet()) {
            if (entry.getValue() == aAsset) return entry.getKey();
        }
        return null;
    }

    public Asset remove(final AssetKey aID) {
        return entries.remove(aID);
    }

    /**
     * Removes at most one entry, the first whose value is the same instance. The method returns
     * right after the removal, so the entry-set iteration never continues over a modified map,
     * which would fail on a HashMap.
     */
    public boolean removeValue(final Asset aValue) {
        for (final Entry<AssetKey, Asset> entry : entries.entrySet()) {
            if (entry.getValue() != aValue) continue;
            if (remove(entry.getKey()) == aValue) return true;
            return false;
        }
        return false;
    }

    public final void clear() {
        entries.clear();
    }

    public boolean contains(final AssetKey aID) {
        return entries.containsKey(aID);
    }

    public int size() {
        return entries.size();
    }

    @Override
    public Iterator<Entry<AssetKey, Asset>> iterator() {
        return entries.entrySet().iterator();
    }

    public Iterable<Asset> assetIterable() {
        return entries.values();
    }
}
