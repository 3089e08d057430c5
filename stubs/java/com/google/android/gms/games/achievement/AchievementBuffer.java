// Stand-in for Play Games Services v2's AchievementBuffer (no registry serves it). Written from
// this app's callers only: iterable, and emptied by release().
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer implements Iterable<Achievement> {
  private final List<Achievement> items;

  public AchievementBuffer(List<Achievement> items) {
    this.items = new ArrayList<>(items);
  }

  @Override
  public Iterator<Achievement> iterator() {
    return items.iterator();
  }

  public void release() {
    items.clear();
  }
}
