/*
 * Keeps a change record for each holder in infoMap, with pre and post info and flag bits in sum,
 * and a sparse array of changed holders. Records come from ChangeRecord's pool: setChangeInfo
 * obtains one on first use, and popInfo or remove wipe it and release it back to the pool.
 */
package unnamed;

public final class ItemChangeStore {
  public final KeyedArrayMap infoMap = new KeyedArrayMap(0);
  public final SparseValueArray changedHolders = new SparseValueArray();

  public final void setChangeInfo(
      androidx.recyclerview.widget.n holder,
      HolderInfo info) {
    ChangeRecord store = (ChangeRecord) infoMap.get(holder);
    if (store == null) {
      store = ChangeRecord.obtain();
      infoMap.put(holder, store);
    }
    store.postInfo = info;
    // Bit 8 marks postInfo as present; popInfo with flag 8 later returns it and clears the bit.
    store.sum |= 8;
  }

  public final HolderInfo popInfo(androidx.recyclerview.widget.n holder, int flag) {
    int index = infoMap.indexOfKey(holder);
    if (index >= 0) {
      ChangeRecord store = (ChangeRecord) infoMap.valueAt(index);
      if (store != null) {
        int flags = store.sum;
        // The requested bit must be set, or nothing changes and null is returned; for example, sum
        // 12 with flag 4 returns preInfo and leaves sum at 8.
        if ((flags & flag) != 0) {
          int newFlags = flags & (~flag);
          store.sum = newFlags;
          HolderInfo retVal;
          if (flag == 4) {
            retVal = store.preInfo;
          } else if (flag == 8) {
            retVal = store.postInfo;
          } else {
            Dispatcher.throwIllegalArgumentText("Must provide flag PRE or POST");
            return null;
          }
          // Once neither bit 4 nor 8 remains, the record leaves the map and is wiped before
          // pooling, so a reused record carries no stale info.
          if ((newFlags & (4 | 8)) == 0) {
            infoMap.removeAt(index);
            store.sum = 0;
            store.preInfo = null;
            store.postInfo = null;
            ChangeRecord.POOL.release(store);
          }
          return retVal;
        }
      }
    }
    return null;
  }

  public final void clearFlags(androidx.recyclerview.widget.n holder) {
    ChangeRecord store = (ChangeRecord) infoMap.get(holder);
    if (store == null) {
      return;
    }
    // Clears only bit 1; the record stays in the map even if sum becomes 0.
    store.sum &= ~1;
  }

  public final void remove(androidx.recyclerview.widget.n holder) {
    for (int i = changedHolders.size() - 1; i >= 0; i--) {
      if (holder == changedHolders.valueAt(i)) {
        // The slot is marked in place with the shared DELETED sentinel and garbage is set, rather
        // than the entry being removed outright.
        Object obj = changedHolders.values[i];
        Object obj2 = CollectionSentinels.DELETED;
        if (obj != obj2) {
          changedHolders.values[i] = obj2;
          changedHolders.garbage = true;
        }
        break;
      }
    }
    ChangeRecord store = (ChangeRecord) infoMap.remove(holder);
    if (store != null) {
      store.sum = 0;
      store.preInfo = null;
      store.postInfo = null;
      ChangeRecord.POOL.release(store);
    }
  }
}
