/*
 * Smooths a list of samples with a centered moving average and scales each result by a fixed gain,
 * returning a new list of the same size; an empty list gives an empty list.
 */
package org.dornenor.simphy.audio.analysis;

import java.util.ArrayList;
import java.util.List;

public class MovingAverage {
    private final int windowSize;
    private final float gain;

    public MovingAverage(int windowSize, float gain) {
        this.windowSize = windowSize;
        this.gain = gain;
    }

    public List<Float> smooth(List<Float> samples) {
        List<Float> smoothed = new ArrayList<>(samples.size());

        for (int i = 0; i < samples.size(); i++) {
            float average = 0;
            // Integer division sets the half-width, so an even size such as 4 spans five samples
            // (i-2 to i+2); at the ends the window is clipped, not padded.
            int startIndex = Math.max(0, i - windowSize / 2);
            int endIndex = Math.min(samples.size() - 1, i + windowSize / 2);

            for (int j = startIndex; j <= endIndex; j++) {
                average += samples.get(j);
            }

            // the window is inclusive of both ends
            average /= (endIndex - startIndex + 1);
            // Example, windowSize 3 and gain 2 on [1,2,3]: index 0 averages [1,2] to 1.5, giving
            // 3.0.
            smoothed.add(average * gain);
        }
        return smoothed;
    }
}
