/*
 * Empty agent action whose type alone signals a stop; it declares no slots.
 */
package agent.ontology;

import jade.content.AgentAction;

public class Stop implements AgentAction {
	
	public Stop() {
		
	}
	
}
