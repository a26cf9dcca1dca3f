/*
 * Names a linked list of CommandResponse items as its own type.
 */
package rs.sydador.lpfr.model.taxcore;

import java.util.LinkedList;

public class CommandsResponse extends LinkedList<CommandResponse> {
}
