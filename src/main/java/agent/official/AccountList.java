/*
 * Holds a list of CurrentAccount values in a Serializable class and renders them as one block of
 * text.
 */
package agent.official;

import agent.ontology.CurrentAccount;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class AccountList implements Serializable {

	private List<CurrentAccount> mAccounts;

	public AccountList(List<CurrentAccount> currentAccounts) {
		mAccounts = currentAccounts;
	}

	public List<CurrentAccount> getAccounts() {
		return mAccounts;
	}

	public void setAccounts(List<CurrentAccount> mAccounts) {
		this.mAccounts = mAccounts;
	}

	@Override
	public String toString() {
		// Appends each account's own toString after the heading, in list order; an empty list
		// gives just the heading, and a null list throws when iterated.
		String s = "\n\tLIST OF OPERATIONS:";
		Iterator<CurrentAccount> it = mAccounts.iterator();
		while (it.hasNext()) {
			CurrentAccount ca = it.next();
			s += ca.toString();
		}
		return s;
	}

}
