/*
 * Keeps weights and values in parallel lists with a running total; pick draws a number below the
 * total and walks the list.
 */
package app.scoreboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A weighted random choice: pick() returns each added value with the probability of its weight
 * against the sum of all weights.
 */
public class WeightedTable {
    private final List<Integer> weights = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private final Random random = new Random();
    private int totalWeight = 0;

    public void add(int weight, Object value) {
        weights.add(weight);
        values.add(value);
        totalWeight += weight;
    }

    public Object pick() {
        // nextInt needs a positive bound, so this throws until some weight is added. With weights
        // 1 and 3, roll 0 gives the first value and rolls 1 to 3 give the second.
        int roll = random.nextInt(totalWeight);
        for (int i = 0; i < weights.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                return values.get(i);
            }
        }
        return values.get(values.size() - 1);
    }
}
