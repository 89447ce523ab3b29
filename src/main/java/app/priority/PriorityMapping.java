/*
 * Keeps a two-way mapping between Priority constants and small integers. A static block fills the
 * forward HashMap, then derives the SparseArray reverse lookup from it. The two static lookups
 * throw instead of returning a default when a value has no entry.
 */
package app.priority;

import android.util.SparseArray;

import androidx.lifecycle.ValueMessage;

import java.util.HashMap;
import java.util.Set;

import transport.Priority;

public abstract class PriorityMapping {
   /**
    * Reverse table from int to Priority, filled only from the forward map. The forward values must
    * stay distinct, or a later append replaces an earlier entry under the same key.
    */
   public static final SparseArray prioritiesByValue = new SparseArray<>();
   public static final HashMap valuesByPriority = new HashMap<>();

   static {
      valuesByPriority.put(Priority.DEFAULT, 0);
      valuesByPriority.put(Priority.VERY_LOW, 1);
      valuesByPriority.put(Priority.HIGHEST, 2);
      // Build the reverse lookup from the forward mapping.
      for(Priority priority : (Set<Priority>)valuesByPriority.keySet()) {
         prioritiesByValue.append((Integer)valuesByPriority.get(priority), priority);
      }
   }

   /**
    * Forward lookup, for example VERY_LOW gives 1. A Priority without an entry in valuesByPriority
    * throws IllegalStateException.
    */
   public static int priorityToValue(Priority priority) {
      Integer value = (Integer)valuesByPriority.get(priority);
      if(value != null) {
         return value.intValue();
      } else {
         throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
      }
   }

   /**
    * Inverse of priorityToValue, so 2 gives HIGHEST. Any int other than 0, 1 or 2 finds no entry
    * and throws IllegalArgumentException.
    */
   public static Priority valueToPriority(int value) {
      Priority priority = (Priority)prioritiesByValue.get(value);
      if(priority != null) {
         return priority;
      } else {
         throw new IllegalArgumentException(ValueMessage.of(value, "Unknown Priority for value "));
      }
   }
}
