package infrastructure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Creates the log4j loggers of the ECS (logs/ecs.log) and of the servers (logs/server.log); the
 * console stays the user's.
 */
public class LoggingManager {
	private static final String PATTERN = "%d %-5p [%t] %c - %m%n";
	private static List<Logger> loggers = new ArrayList<Logger>();
	private static Level level = Level.INFO;

	public static Logger CreateEcsLogger(Class<?> type) {
		return createLogger(type, "logs/ecs.log");
	}

	public static Logger CreateServerLogger(Class<?> type) {
		return createLogger(type, "logs/server.log");
	}

	// Sets the level, given by its log4j name, on every logger made here; an unknown name
	// leaves it as it was
	public static synchronized void SetLoggerLevel(String levelName) {
		level = Level.toLevel(levelName, level);
		for (Logger logger : loggers) {
			logger.setLevel(level);
		}
	}

	private static synchronized Logger createLogger(Class<?> type, String fileName) {
		Logger logger = Logger.getLogger(type);
		if (!loggers.contains(logger)) {
			try {
				logger.addAppender(new FileAppender(new PatternLayout(PATTERN), fileName, true));
			} catch (IOException e) {
				System.err.println("Log file " + fileName + " can't be opened: " + e.getMessage());
			}
			logger.setAdditivity(false);
			logger.setLevel(level);
			loggers.add(logger);
		}
		return logger;
	}
}
