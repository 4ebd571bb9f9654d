import com.quabevik.pki.card.Cards;
import com.quabevik.pki.cspinfo.CSPsinfo;

/** Reports the cards in the readers: the CSPs their ATRs name, then each card's token. */
public class CardReport {
	public static void main(String[] args) throws Exception {
		System.out.println("CSPs: " + new CSPsinfo().getCSPsfromATRs());
		System.out.println(new Cards(false).getInfo());
	}
}
