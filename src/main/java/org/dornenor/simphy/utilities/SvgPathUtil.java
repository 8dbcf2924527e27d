/*
 * Parses SVG path data into a GeneralPath in two passes over the parsed commands: the first sums
 * knot counts to size the path, the second appends each command while BuildHistory carries the
 * previous points between them.
 */
package org.dornenor.simphy.utilities;

import com.kitfox.svg.pathcmd.BuildHistory;
import com.kitfox.svg.pathcmd.PathCommand;
import com.kitfox.svg.pathcmd.PathParser;
import com.kitfox.svg.pathcmd.PathUtil;

import java.awt.geom.GeneralPath;

public class SvgPathUtil {

  public static GeneralPath parsePath(String path, int windingRule) {
    PathParser parser = new PathParser(path);
    PathCommand[] commands = parser.parsePathCommand();
    int numKnots = 2;
    {
      for (int i = 0; i < commands.length; i++) {
        numKnots += commands[i].getNumKnotsAdded();
      }
    }
    GeneralPath generalPath = new GeneralPath(windingRule, numKnots);
    BuildHistory hist = new BuildHistory();
    {
      for (int i = 0; i < commands.length; i++) {
        // Commands are appended in order, since each one reads the points that hist kept from the
        // command before it.
        commands[i].appendPath(generalPath, hist);
      }
    }
    return generalPath;
  }

  public static String toPathString(final GeneralPath path) {
    return PathUtil.buildPathString(path);
  }
}
