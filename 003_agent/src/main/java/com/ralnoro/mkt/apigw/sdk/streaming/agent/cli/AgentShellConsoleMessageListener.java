/*
 * Prints each ConsoleMessageEvent to standard output, colored by its level, without corrupting the
 * interactive shell's prompt line. While the shell runs, a carriage return moves output to column
 * zero so the message overwrites the prompt. Afterwards the prompt and any partly typed input are
 * redrawn at the old cursor position. The method is synchronized, so messages from concurrent
 * publishers print one at a time.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.cli;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConsoleMessageEvent;

import org.fusesource.jansi.Ansi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.EventConstants;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class AgentShellConsoleMessageListener {

	// Shell of the underlying spring-boot process.
	@Autowired
    AgentJLineShellComponent shell;

	private final static Logger logger = LoggerFactory.getLogger(AgentCommandsForShell.class);
	
	@EventListener	
	public synchronized void handleEvent(ConsoleMessageEvent event) {
	    try {
	        boolean shellRunning = false;
	        if(shell != null && shell.isRunning()) {
	            shellRunning = true;
            }
            if(shellRunning) {
                System.out.print('\r');
            }
	        logger.trace("handleEvent - event:" + event);
            // A null level is filled in on the event object itself, so the event keeps INFO after
            // this call.
            if(event.level == null) {
                event.level = Level.INFO; // Default to info.
            }
            // Any other level value prints nothing.
            switch(event.level.toInt()) {
                // Colors per level: TRACE magenta, DEBUG blue, INFO green, WARN yellow, ERROR red.
                case EventConstants.TRACE_INT:
                    System.out.println(Ansi.ansi().fg(Ansi.Color.MAGENTA).a(event.message).reset().toString());
                    break;
                case EventConstants.DEBUG_INT:
                    System.out.println(Ansi.ansi().fg(Ansi.Color.BLUE).a(event.message).reset().toString());
                    break;
                case EventConstants.INFO_INT:
                    System.out.println(Ansi.ansi().fg(Ansi.Color.GREEN).a(event.message).reset().toString());
                    break;
                case EventConstants.WARN_INT:
                    System.out.println(Ansi.ansi().fg(Ansi.Color.YELLOW).a(event.message).reset().toString());
                    break;
                case EventConstants.ERROR_INT:
                    System.out.println(Ansi.ansi().fg(Ansi.Color.RED).a(event.message).reset().toString());
                    break;
                default:
                    break;
            }
            // Redraws the prompt and the current input buffer, leaving the cursor where the
            // operator left it.
            if(shellRunning) {
                // Restore line at prompt.
                shell.getConsole().restoreLine(shell.getShellPrompt(),shell.getConsole().getCursorBuffer().cursor);
            }
        } catch(Throwable t) { // Print the message even if writing through the shell console fails.
	       // This fallback prints in green whatever the level and does not redraw the prompt.
	       System.out.print('\r');
           System.out.println(Ansi.ansi().fg(Ansi.Color.GREEN).a(event.message).reset().toString());
        }
    }
	
	public Logger getLogger() {
		return logger;
	}

}
