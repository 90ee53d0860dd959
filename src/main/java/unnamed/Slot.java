package unnamed;

/**
 * mot text item truyen thong cho value.
 */
public final class Slot {

	/** index */
	public byte index = -1;

	/** object */
	public Font item = null;

	/** Instantiates a new stat element. */
	public Slot(byte index, Font item) {
		this.index = index;
		this.item = item;
	}
}
