package xjava.utilities;

// durations as text
public class xTimer {

  // milliseconds as days, hours, minutes, seconds
  public static String calcDHMS(long millis) {
    // Seconds keep their fraction: 90061500 ms gives "1 d 1 h 1 min 1.5 s".
    long seconds = millis / 1000;
    return seconds / 86400 + " d " + seconds / 3600 % 24 + " h " + seconds / 60 % 60 + " min "
      + millis % 60000 / 1000. + " s";
  }
}
