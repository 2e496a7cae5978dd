package motion;

import android.graphics.Path;

/** The path a view takes between two points: a straight line. */
public class PathMotion {
    public Path getPath(float startX, float startY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        return path;
    }
}
