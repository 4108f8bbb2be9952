/*
 * Empty agent action asking for account details; its type alone is the request.
 */
package agent.ontology;

import jade.content.AgentAction;

public class GetAccountInfo implements AgentAction {
	
	public GetAccountInfo() {
		
	}
	
}
