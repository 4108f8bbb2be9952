/*
 * Names an agent by a plain string so it can travel in trading messages as the AGENT concept; the
 * empty constructor plus setter lets the framework fill it after decoding.
 */
package agent.ontology;

import jade.content.Concept;

public class AgentID implements Concept {
	private String mName;
	
	public AgentID() {
        
    }
    
    public AgentID(String name) {
    	mName = name;
    }
    
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }
    
    /**
     * Compares names only; a null name here or a null argument raises NullPointerException.
     */
    public boolean equals(AgentID aID) {
    	if (!this.mName.equals(aID.mName)) return false;
    	return true;
    }
    
    public boolean equals(String n) {
    	if ( !this.mName.equals(n) ) return false;
    	return true;
    }
}
