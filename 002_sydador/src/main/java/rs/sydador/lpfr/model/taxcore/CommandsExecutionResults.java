/*
 * Names a linked list of CommandExecutionResult items as its own type.
 */
package rs.sydador.lpfr.model.taxcore;

import java.util.LinkedList;

public class CommandsExecutionResults extends LinkedList<CommandExecutionResult> {
}
