/*
 * Provides an interactive console for the coordinator. It reads lines from standard input, maps
 * the first word of each to an IECS operation, and reprints the prompt after each command. quit or
 * end of input ends the loop, after which the coordinator is shut down before exit. Exceptions
 * from a command are logged and handled without ending the session.
 */
package brasaBex;

import infrastructure.DataReader;
import infrastructure.ExceptionHandler;
import infrastructure.LoggingManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ECSClient implements Runnable{
	private Logger logger = LoggingManager.CreateEcsLogger(ECSClient.class);
	private boolean isRunning;
	private String CONSOLE_MESSAGE ="ECS>";
	private IECS ecs;	

	private String configurationFileName = "ecs.config";
	
	/**
	 * The configuration file is split with the given separator, and each row becomes one
	 * configured server in ECS.
	 */
	public ECSClient(String configurationFileName, String separator) throws Exception{
		this.configurationFileName = configurationFileName;
		DataReader dataReader = new DataReader(configurationFileName, separator);
		this.ecs = new ECS(dataReader.getData());
	}
	
	@Override
	public void run(){
		logger.info("Starting ECS");
		Println("Welcome to ECS Orbitfield. Version 1.0.");
	
		isRunning = true;	
		String inputOption;
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		logger.debug("Input Stream Reader created");
		
		Print(CONSOLE_MESSAGE);
		while(isRunning){
			try {	
				// readLine returns null at end of input, which ends the session as quit does.
				inputOption = input.readLine();
				// readLine returns null once standard input is closed, so that case is treated
				// like quit.
				if (inputOption == null) {
					inputOption = "quit";
				}
				logger.info(inputOption);
				handleInputUser(inputOption);
			} catch (Exception ex){
				logger.error(ex);
				ExceptionHandler.Handle(ex);
			}
		
			// After quit the prompt is not printed again before the exit messages.
			if(isRunning){
				Print(CONSOLE_MESSAGE);
			}
		}

		try{
			// Shutting down on exit stops every running server process even if the user never
			// typed shutdown.
			this.ecs.shutDown();
		} catch (Exception ex){
			logger.error("ECS fails shutting down.");
		}
		
		Println("Exiting ECS");
		logger.info("ECS closed.");
	}
	
	private void handleInputUser(String inputOption) throws Exception{
		// Splitting on single whitespace characters means an empty line gives one empty token, so
		// it reaches the unknown-command branch and prints the help.
		String[] tokens = inputOption.trim().split("\\s");
	
		if (tokens.length > 0){
			String command = tokens[0].toLowerCase();
			logger.info("Input command "+command);
			if (command.compareTo("init") == 0){
				int amount = 0; 

				try{
					// A missing argument (index out of range) or a non-numeric one both land in
					// the catch and print the parameter error.
					amount = Integer.parseInt(tokens[1]);
				} catch (Exception ex){
					Println("Incorrect parameters for "+command);
					return;
				}
				
				if (!ecs.initServer(amount)){
					Println("Server was not initiated");
				}
    		} else if (command.compareTo("start") == 0){
	    		this.ecs.start();
    			
    		} else if (command.compareTo("stop") == 0){
	    		this.ecs.stop();
    		
    		}else if (command.compareTo("shutdown") == 0){
	    		this.ecs.shutDown();
    		
    		} else if (command.compareTo("add") == 0){
	    		this.ecs.addNode();
    			
    		} else if (command.compareTo("remove") == 0){
	    		this.ecs.removeNode();

    		} else if (command.compareTo("help") == 0){
    			Println("This is your ECS application.");
    			PrintHelp();

    		} else if (command.compareTo("loglevel") == 0){
    			setLogLevel(tokens);

    		} else if (command.compareTo("quit") == 0){
			isRunning = false;
		
    		} else{
    			Println("Unknown Command");
   	 		PrintHelp();
    		}
		}
	}
	
	private void setLogLevel(String[] tokens){
		// With no argument the current level is printed; with one argument it is passed to
		// LoggingManager and the resulting level is printed.
		if (tokens.length == 1){
			Println(String.format("Log Level %s",logger.getLevel()));
		} else if (tokens.length == 2){
			LoggingManager.SetLoggerLevel(tokens[1]);
			Println(String.format("New Log Level is %s",logger.getLevel()));
		} else {
			Println("Incorrect amount of parameters");
		}
	}
	
	public void Print(String message){
		System.out.print(message);
	}
	
	public void Println(String message){
		System.out.println(message);
	}
	
	public void PrintHelp(){
		Println("The following are the commands available:");
		Println("   init");
		Println("   start");
		Println("   stop");
		Println("   shutdown");
		Println("   add");
		Println("   remove");
		Println("   help");
		Println("   loglevel[<New Log Level to set>]");
		Println("   quit");
 	}
	
	/************************
	* Optional argument: the configuration file
	* (ecs.config when none is given)
	************************/
	public static void main(String[] args){
		// Falls back to ecs.config when no argument is given; rows are split on a single space.
		String configFile = "ecs.config";
		if (args.length > 0){
			configFile = args[0];
		}

		String separator = " ";
		try {
			new ECSClient(configFile, separator).run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
