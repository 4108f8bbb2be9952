/*
 * Builds the one shared ontology that lets agents encode and decode the trading classes in
 * messages. The private constructor first registers each schema name with its Java class as a
 * concept, a predicate or an agent action. It then fetches each schema back by name and declares
 * its slots with primitive or nested types. Other code reaches the result through getInstance.
 */
package agent.ontology;

import jade.content.onto.BasicOntology;
import jade.content.onto.Ontology;
import jade.content.onto.OntologyException;
import jade.content.schema.AgentActionSchema;
import jade.content.schema.ConceptSchema;
import jade.content.schema.PredicateSchema;
import jade.content.schema.PrimitiveSchema;

public class TradingOntology extends Ontology {

	/**
	 * Passed to the superclass as this ontology's name.
	 */
	public static final String NAME = "trading-ontology";
	
	// Concepts.
	// Metal
	public static final String METAL = "METAL";
	/**
	 * Slot names are only required to be unique within one schema, which is why metal, good, value
	 * and deal-id recur across schemas below.
	 */
	public static final String METAL_CODE = "metal-code";
    
    // Direction (Trend)
	public static final String DIRECTION = "DIRECTION";
    public static final String DIRECTION_CODE = "direction-code";
	
    // AgentID
	public static final String AGENT = "AGENT";
    /**
     * The single slot of AGENT, holding the agent's name string.
     */
    public static final String AGENT_NAME = "name";
    
    // Good
	public static final String GOOD = "GOOD";
    /**
     * GOOD nests a METAL concept under metal and holds an INTEGER quantity.
     */
    public static final String GOOD_METAL = "metal";
    public static final String GOOD_QUANTITY = "quantity";
    
    // Want to sell/buy goods
	public static final String WANT_TO = "WANT_TO";
    /**
     * want-to-sell is BOOLEAN; good nests the GOOD concept.
     */
    public static final String WANT_TO_SELL = "want-to-sell";
    public static final String WANT_TO_GOOD = "good";
    
    // Account
	public static final String CURRENT_ACCOUNT = "CURRENT_ACCOUNT";
	/**
	 * These five slots cover the five fields of CurrentAccount: holder is an AGENT, money is FLOAT
	 * and the three quantities are INTEGER.
	 */
	public static final String CURRENT_ACCOUNT_HOLDER = "holder";
	public static final String CURRENT_ACCOUNT_MONEY = "money";
	public static final String CURRENT_ACCOUNT_PLATINUM_QUANTITY = "platinum-quantity";
	public static final String CURRENT_ACCOUNT_GOLD_QUANTITY = "gold-quantity";
	public static final String CURRENT_ACCOUNT_SILVER_QUANTITY = "silver-quantity";
	
	// Current market price for metals
	public static final String CURRENT_MARKET_PRICE = "MARKET_PRICE";
	/**
	 * The schema name is MARKET_PRICE, which differs from the constant's name; each slot holds one
	 * metal's FLOAT price.
	 */
	public static final String CURRENT_MARKET_PRICE_PLATINUM = "platinum-price";
	public static final String CURRENT_MARKET_PRICE_GOLD = "gold-price";
	public static final String CURRENT_MARKET_PRICE_SILVER = "silver-price";
    
    // The future trend of a metal
	public static final String FUTURE_TREND = "TREND";
	/**
	 * TREND nests the METAL and DIRECTION concepts, whose only slots are their code strings.
	 */
	public static final String FUTURE_TREND_METAL = "metal";
	public static final String FUTURE_TREND_DIRECTION = "direction";
    
    // Bid
	public static final String BID = "BID";
	/**
	 * One FLOAT slot for the bid amount.
	 */
	public static final String BID_VALUE = "value";
    
    // A trade between a seller and a buyer
    public static final String DEAL = "DEAL";
    /**
     * deal-id is a STRING, seller and buyer are AGENT concepts, good is a GOOD concept and value
     * is a FLOAT.
     */
    public static final String DEAL_ID = "deal-id";
    public static final String DEAL_SELLER = "seller";
    public static final String DEAL_BUYER = "buyer";
    public static final String DEAL_GOOD = "good";
    public static final String DEAL_VALUE = "value";
    
    /**
     * The schema name has no underscores; its only slot is the deal id string.
     */
    public static final String DOUBLE_CHECK_DEAL = "DOUBLECHECKDEAL";
    public static final String DOUBLE_CHECK_DEAL_ID = "deal-id";
    
	/**
	 * GET_MARKET_PRICE, GET_ACCOUNT_INFO, GET_LAST_DEAL and STOP get no slots below, so the action
	 * type is the whole message.
	 */
	public static final String GET_MARKET_PRICE = "GET_MARKET_PRICE";
	
	public static final String GET_ACCOUNT_INFO = "GET_ACCOUNT_INFO";
    
    public static final String GET_LAST_DEAL = "GET_LAST_DEAL";
    
    public static final String STOP = "STOP";
	
	// auction
    
    public static final String AUCTION_REQUEST = "AUCTION_REQUEST";
    /**
     * requester is an AGENT, want-to a WANT_TO concept holding side and good, and threshold-value
     * a FLOAT.
     */
    public static final String AUCTION_REQUEST_REQUESTER = "requester";
    public static final String AUCTION_REQUEST_WANT_TO = "want-to";
    public static final String AUCTION_REQUEST_THRESHOLD_VALUE = "threshold-value";
    
	/**
	 * Built eagerly when the class initialises, and every caller shares this one object.
	 */
	private static final Ontology theInstance = new TradingOntology();
	public static Ontology getInstance() {
		return theInstance;
	}

	private TradingOntology() {
		// Extending BasicOntology supplies the STRING, BOOLEAN, INTEGER and FLOAT schemas that
		// getSchema fetches below.
		super(NAME, BasicOntology.getInstance());
		
		try {
			// concepts
			add(new ConceptSchema(METAL), Metal.class);
            add(new ConceptSchema(DIRECTION), Direction.class);
			add(new ConceptSchema(AGENT), AgentID.class);
            add(new ConceptSchema(GOOD), Good.class);
            add(new ConceptSchema(WANT_TO), WantTo.class);
			
			// predicates
			add(new PredicateSchema(CURRENT_ACCOUNT), CurrentAccount.class);
			add(new PredicateSchema(CURRENT_MARKET_PRICE), CurrentMarketPrice.class);
            add(new PredicateSchema(FUTURE_TREND), FutureTrend.class);
            add(new PredicateSchema(BID), Bid.class);
			
			// agent actions
			add(new AgentActionSchema(DEAL), Deal.class);
            add(new AgentActionSchema(DOUBLE_CHECK_DEAL), DoubleCheckDeal.class);
			add(new AgentActionSchema(GET_MARKET_PRICE), GetMarketPrice.class);
			add(new AgentActionSchema(GET_ACCOUNT_INFO), GetAccountInfo.class);
			add(new AgentActionSchema(STOP), Stop.class);
            add(new AgentActionSchema(GET_LAST_DEAL), GetLastDeal.class);
				
			// auction
			add(new AgentActionSchema(AUCTION_REQUEST), AuctionRequest.class);
				
			// structure of the schema:
			
			// concepts
			// metal
			ConceptSchema cs = (ConceptSchema)getSchema(METAL);
			// Each primitive slot type comes from BasicOntology's schema, cast to the subtype the
			// add method expects.
			cs.add(METAL_CODE, (PrimitiveSchema)getSchema(BasicOntology.STRING));
            // direction
            cs = (ConceptSchema)getSchema(DIRECTION);
            cs.add(DIRECTION_CODE, (PrimitiveSchema)getSchema(BasicOntology.STRING));
			// agent
			cs = (ConceptSchema)getSchema(AGENT);
			cs.add(AGENT_NAME, (PrimitiveSchema)getSchema(BasicOntology.STRING));
            // want to sell/buy goods
            cs = (ConceptSchema)getSchema(WANT_TO);
            cs.add(WANT_TO_SELL, (PrimitiveSchema)getSchema(BasicOntology.BOOLEAN));
            // GOOD's own slots are only added further down, which still works because this slot
            // keeps a reference to the same schema object, already registered above.
            cs.add(WANT_TO_GOOD, (ConceptSchema)getSchema(GOOD));
			
			// predicates
			// account
			PredicateSchema ps = (PredicateSchema)getSchema(CURRENT_ACCOUNT);
			// holder nests the AGENT concept; the remaining slots are primitives.
			ps.add(CURRENT_ACCOUNT_HOLDER, getSchema(AGENT));
			ps.add(CURRENT_ACCOUNT_MONEY, getSchema(BasicOntology.FLOAT));
			ps.add(CURRENT_ACCOUNT_PLATINUM_QUANTITY, getSchema(BasicOntology.INTEGER));
			ps.add(CURRENT_ACCOUNT_GOLD_QUANTITY, getSchema(BasicOntology.INTEGER));
			ps.add(CURRENT_ACCOUNT_SILVER_QUANTITY, getSchema(BasicOntology.INTEGER));
			
			// market price
			ps = (PredicateSchema)getSchema(CURRENT_MARKET_PRICE);
			// One FLOAT slot per metal, in the same order as the CurrentMarketPrice constructor.
			ps.add(CURRENT_MARKET_PRICE_PLATINUM, getSchema(BasicOntology.FLOAT));
			ps.add(CURRENT_MARKET_PRICE_GOLD, getSchema(BasicOntology.FLOAT));
			ps.add(CURRENT_MARKET_PRICE_SILVER, getSchema(BasicOntology.FLOAT));
            
            // future trend
            ps = (PredicateSchema)getSchema(FUTURE_TREND);
            ps.add(FUTURE_TREND_METAL, getSchema(METAL));
            ps.add(FUTURE_TREND_DIRECTION, getSchema(DIRECTION));
            
            // bid
            ps = (PredicateSchema)getSchema(BID);
            ps.add(BID_VALUE, getSchema(BasicOntology.FLOAT));
            
            // good
			cs = (ConceptSchema)getSchema(GOOD);
            // METAL is filled above, so a GOOD carries the metal's code string inside it.
            cs.add(GOOD_METAL, (ConceptSchema)getSchema(METAL));
			cs.add(GOOD_QUANTITY, (PrimitiveSchema)getSchema(BasicOntology.INTEGER));
			
			// agent actions
            // deal
			AgentActionSchema as = (AgentActionSchema)getSchema(DEAL);
            // Slots are declared buyer before seller, the reverse of the Deal constructor's
            // argument order.
            as.add(DEAL_ID, (PrimitiveSchema)getSchema(BasicOntology.STRING));
            as.add(DEAL_BUYER, (ConceptSchema)getSchema(AGENT));
            as.add(DEAL_SELLER, (ConceptSchema)getSchema(AGENT));
            as.add(DEAL_GOOD, (ConceptSchema)getSchema(GOOD));
            as.add(DEAL_VALUE, (PrimitiveSchema)getSchema(BasicOntology.FLOAT));
            // double check deal
            as = (AgentActionSchema)getSchema(DOUBLE_CHECK_DEAL);
            // Only the id travels; the deal itself must be found by that id.
            as.add(DOUBLE_CHECK_DEAL_ID, (PrimitiveSchema)getSchema(BasicOntology.STRING));
            
            // auction request
			as = (AgentActionSchema)getSchema(AUCTION_REQUEST);
			// WANT_TO carries both the sell or buy flag and the good, so no separate side slot is
			// needed.
			as.add(AUCTION_REQUEST_REQUESTER, (ConceptSchema)getSchema(AGENT));
            as.add(AUCTION_REQUEST_WANT_TO, (ConceptSchema)getSchema(WANT_TO));
            as.add(AUCTION_REQUEST_THRESHOLD_VALUE, (PrimitiveSchema)getSchema(BasicOntology.FLOAT));
			
		} catch (OntologyException oe) {
			// An OntologyException is only printed, so construction finishes and getInstance
			// returns an ontology that lacks every schema after the failing step.
			oe.printStackTrace();
		}
	}
}
