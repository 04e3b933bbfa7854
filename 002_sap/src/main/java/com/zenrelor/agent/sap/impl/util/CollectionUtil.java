package com.zenrelor.agent.sap.impl.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Various collection processing functions that include specific aspects in their behaviour.
 */
public final class CollectionUtil {

  private CollectionUtil() {
  }

  /**
   * A modification of the conventional {@link Collectors#groupingBy(Function)} implying that each
   * input item should map to a distinct grouping key.
   */
  public static <E, K, V> Map<K, V> groupUniques(final List<E> list,
                                                 final Function<E, K> uniqueKeyFn,
                                                 final Function<E, V> valueFn,
                                                 final Consumer<K> callOnDuplicate) {
    // A later item overwrites an earlier one with the same key; callOnDuplicate runs once per
    // repeat and may throw to stop the loop.
    final Map<K, V> map = new HashMap<>();
    list.forEach(x -> {
      var key = uniqueKeyFn.apply(x);
      var value = valueFn.apply(x);
      var oldValue = map.put(key, value);
      // Detection uses put's return value, so a repeat after a null value is not reported.
      if (oldValue != null) {
        // handle overlapping keys / values
        callOnDuplicate.accept(key);
      }
    });
    return Collections.unmodifiableMap(map);
  }

  /**
   * A modification of the conventional {@link Collectors#groupingBy(Function)} implying that each
   * input item should map to a distinct grouping key.
   */
  public static <E, K> Map<K, E> groupUniques(final List<E> list,
                                              final Function<E, K> uniqueKeyFn,
                                              final Consumer<K> callOnDuplicate) {
    // Values are the items themselves.
    return groupUniques(list, uniqueKeyFn, Function.identity(), callOnDuplicate);
  }

  /**
   * A collector that groups values to unmodifiable sets. Same items are treated as duplicates against {@link Object#equals}.
   * Error will be thrown on {@code null} values.
   * This method returns an intermediate collector that is supposed to be further processed outside.
   */
  public static <E, K, V> Collector<E, ?, Map<K, Set<V>>> groupToSets(final Function<E, K> keyFn,
                                                                      final Function<E, V> valueFn) {
    // groupingBy rejects null keys and toUnmodifiableSet rejects null values, both with
    // NullPointerException. The outer map is mutable.
    return Collectors.groupingBy(
        keyFn,
        Collectors.mapping(valueFn, Collectors.toUnmodifiableSet()));
  }

  /**
   * Each group has at least one item, so get(0) always exists; the merger gets the key recomputed
   * from it and an unmodifiable list in encounter order. Null items are rejected.
   */
  public static <E, K, V> Collector<E, ?, Map<K, V>> groupAndMerge(final Function<E, K> keyFn,
                                                                   final BiFunction<K, List<E>, V> merger) {
    return Collectors.groupingBy(
        keyFn,
        Collectors.collectingAndThen(
            Collectors.toUnmodifiableList(),
            groupedValues -> merger.apply(keyFn.apply(groupedValues.get(0)), groupedValues))
    );
  }

  /**
   * Locate the nested map for the given {@code key} in {@code map}, apply the modification function to it.
   * A new instance of map is created as the value for this key. Supplied {@code map} will contain only immutable values.
   */
  public static Map<String, Object> modifyMapValue(final Map<String, Object> map,
                                                   final String key,
                                                   final Consumer<Map<String, Object>> modifyValueFn) {
    final Map<String, Object> valueAsMap;
    final var value = map.get(key);
    // The cast is unchecked; key types are not verified.
    if (value instanceof Map<?, ?> v) {
      // A value stored by an earlier call is an unmodifiable view, so it is copied before writing.
      valueAsMap = new HashMap<>((Map<String, Object>) v);
    } else if (value != null) {
      throw new IllegalArgumentException(
          "Invalid data structure for key '%s'. Expected a Map, but received: %s -> %s"
              .formatted(key, value.getClass(), value));
    } else {
      // A missing or null value starts a fresh map, stored only if the modification succeeds.
      valueAsMap = new HashMap<>();
    }

    // IllegalArgumentException passes through unchanged so validation errors keep their type;
    // other runtime errors are wrapped.
    try {
      modifyValueFn.accept(valueAsMap);
    } catch (IllegalArgumentException e) {
      // rethrow
      throw e;
    } catch (RuntimeException e) {
      throw new IllegalStateException("Failed to modify map value. Possibly immutable value for key '%s'".formatted(key), e);
    }

    var immutableValue = Collections.unmodifiableMap(valueAsMap);
    // The outer map itself must be mutable.
    map.put(key, immutableValue);
    return immutableValue;
  }

  /**
   * Iterates over the map keys in sorted order and prints each item on new line.
   * Nested maps and other collections are printed with identation.
   */
  public static <K, V> String prettyString(Map<K, V> map) {
    // Output starts with a newline. Example: {b=1, a=[x, y]} gives "\na:\n    x\n    y\nb:\n
    // 1\n".
    if (map.isEmpty()) {
      return "<empty map>";
    }
    Comparator<Object> byString = Comparator.comparing(Object::toString);
    var pad = "    ";
    var sep = '\n';
    var b = new StringBuilder().append(sep);

    map.keySet().stream().sorted(byString).forEach(key -> {
      V value = map.get(key);
      b.append(key).append(':').append(sep);
      // Only one level is expanded; deeper values are printed with toString. Nested map keys are
      // also sorted, collections keep iteration order.
      if (value instanceof Map<?, ?> mv) {
        mv.keySet().stream()
            .sorted(byString)
            .forEach(k -> b.append(pad).append(k).append(" -> ").append(mv.get(k)).append(sep));
      } else if (value instanceof Collection<?> elements) {
        for (var e : elements) {
          b.append(pad).append(e).append(sep);
        }
      } else {
        b.append(pad).append(value).append(sep);
      }
    });

    return b.toString();
  }

  public static String prettyString(final Collection<String> items) {
    String result;
    final var size = items.size();
    // Example: [a] gives "[a]", three items give "[3 items: a, b, c]" unsorted, seven give "[7
    // items: a .. g]" from the sorted first and last.
    if (size == 0) {
      result = "[]";
    } else if (size == 1) {
      result = "[" + items.iterator().next() + "]";
    } else if (size < 5) {
      result = "[" + size + " items: " + String.join(", ", items) + "]";
    } else {
      // Sorting needs comparable, non-null elements.
      var list = items.stream().sorted().toList();
      result = "[" + size + " items: " + list.get(0) + " .. " + list.get(size-1) + "]";
    }
    return result;
  }

  /**
   * Returns all distinct values (against {@link Object#hashCode} and {@link Object#equals}) extracted from the provided collection
   * using the provided extractor function.
   */
  public static <E, T> Set<T> sliceDistinct(Collection<E> items, Function<E, T> valueExtractor) {
    // A null extracted value throws NullPointerException.
    return items.stream().map(valueExtractor).collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Returns a list where elements are ordered and distinct from input collections.
   * Equal elements from different collection will be folded into a single value.
   */
  @SafeVarargs
  public static <T> List<T> mergeDistinct(Comparator<T> comparator, Collection<T>... allCollections) {
    // Equality is decided by the comparator, not equals; the first added of equal elements is
    // kept, and output follows comparator order.
    var orderedSet = new TreeSet<T>(comparator);
    for (var collection : allCollections) {
      orderedSet.addAll(collection);
    }
    return orderedSet.stream().toList();
  }

}
