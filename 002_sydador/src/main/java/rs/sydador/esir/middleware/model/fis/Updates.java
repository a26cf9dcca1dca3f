/*
 * Names a LinkedList of Update as its own type, adding no members.
 */
package rs.sydador.esir.middleware.model.fis;

import java.util.LinkedList;

public class Updates extends LinkedList<Update> { }
