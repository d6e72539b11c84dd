/*
 * Loads the item table from a resource into the static items array and serves name lookups, cached
 * images and wrapped description text for entries of that array. loadItems must run first, because
 * indexOf, getImage and describe all read items without checking it. Each record carries a name,
 * image id, type, slot and 23 stat shorts. describe joins a fixed blurb with the positive stats
 * the caller asks for, then wraps the result to a fixed width.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Item
{

	public String name;
	public int type;
	public int slot;

	public int imageId;
	/**
	 * Keyed by item index as an Integer and filled on first request by getImage, so each item's
	 * image is loaded at most once.
	 */
	public static Hashtable imageCache = new Hashtable();
	public static Item[] items;

	/**
	 * For each type 0 to 2, the index of the first loaded item of that type, or -1 if none. A type
	 * outside 0 to 2 throws during loading, which ends it.
	 */
	public static int[] firstOfType = {-1, -1, -1};

	/**
	 * Indices 0-17: value and percent flag pairs for statNames 0-8.
	 * Indices 18-22: values for statNames 9-13.
	 */
	public short[] stats = new short[23];
	/**
	 * Entries 0 to 8 read the value and flag pair at stats[2i] and stats[2i+1]. Entries 9 to 13
	 * read the single value at stats[9+i], so entry 9 reads stats[18].
	 */
	public static String[] statNames = { 
			"生命",
			"生命上限",
			"魔法",
			"魔法上限",
			"力量",
			"体力",
			"体力上限",
			"敏捷",
			"幸运",
			"价格",
			"价格",
			"等级",
			"攻击力",
			"防御力"
	};

	/**
	 * Load .bin data containing item information.
	 */
	public static void loadItems() {
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/goods/goods.bin"));

		try {
			int count;
			// The leading short is the record count. Each record is a UTF-16 name followed by
			// imageId, type, slot and 23 stat shorts, in that order.
			items = new Item[count = dis.readShort()];

			for ( int i = 0; i < count; i++ ) {
				Item item = new Item();
				item.name = GameUtils.readUtf16String(dis);
				item.imageId = dis.readShort();
				item.type = dis.readShort();
				item.slot = dis.readShort();
				if ( firstOfType[item.type] == -1 ) {
					firstOfType[item.type] = i;
				}
				for ( int j = 0; j < 23; j++ ) {
					item.stats[j] = dis.readShort();
				}
				items[i] = item;
			}
			dis.close();
		} catch ( Exception e ) {
			// On a read error the array keeps its full length, and entries after the failed record
			// stay null.
			e.printStackTrace();
		}
	}

	/**
	 * Linear search by exact name that returns the first match, or -1 when no item has that name.
	 */
	public static int indexOf(String name) {
		for ( int i = 0; i < items.length; i++ ) {
			if ( items[i].name.equals(name) ) {
				return i;
			}
		}
		return -1;
	}
	
	public static Image getImage(int index) {
		Integer key = new Integer(index);
		if ( imageCache.containsKey(key) ) {
			return (Image)imageCache.get(key);
		}
		// The path is "/goods/" followed by the numeric imageId. Two items sharing an imageId
		// still get separate cache entries, because the key is the item index.
		Image image = GameUtils.loadImage("/goods/" + items[index].imageId);		
		imageCache.put(key, image);
		return image;
	}
	
	/**
	 * Quest items (type 0) get only the fixed label and skip the stats. Other items may get a
	 * blurb for four specific names, then one entry for each requested attribute whose value is
	 * positive.
	 */
	public static String[] describe(int id, int[] sideAttributes) {
		Item item = items[id];
		String[] lines = null;
		StringBuffer text = new StringBuffer();
		if ( item.type == 0 ) {
			text.append("任务物品");
			text.append(" ");
		} else {
			if ( id == Item.indexOf("魔力碎片") ) {
				text.append("上古遗留的魔法碎片，提供1魔点，升级技能用。 ");
			} else if ( id == Item.indexOf("清馨丸") ) {
				text.append(" ");
			} else if ( id == Item.indexOf("圣水") ) {
				text.append("携带可自动满血，累计补6000。 ");
			} else if ( id == Item.indexOf("魔法石") ) {
				text.append("携带可自动满法力，累计补3000。 ");
			}
			
			for ( int k = 0; k < sideAttributes.length; k++ ) {
				int attribute;
				if ( (attribute = sideAttributes[k]) < 9 ) {
					// For attribute 4, the value is stats[8] and the flag is stats[9]. Flag 0
					// appends the unit suffix, and any other flag appends '%'.
					if ( item.stats[sideAttributes[k] << 1] > 0 ) {
						text.append(statNames[sideAttributes[k]]); 
						text.append(':');
						text.append(item.stats[sideAttributes[k] << 1]);
						if ( item.stats[(sideAttributes[k] << 1) + 1] == 0 ) {
							text.append("点");
						} else {
							text.append("%" );
						}
						text.append(" ");
					}
				} else {
					// For attribute 11 this reads stats[20]. Attributes 9 and 10 also get an extra
					// suffix.
					if ( item.stats[9 + attribute] > 0 ) { 
						text.append(statNames[sideAttributes[k]]);
						text.append(':');
						text.append( 
								item.stats[9 + sideAttributes[k]]);
						if ( sideAttributes[k] == 9 || sideAttributes[k] == 10 ) {
							text.append("银币");
						}
						text.append(" ");						
					}
				}
			}
			// Drops the space that follows each entry. Quest text is not trimmed, because it takes
			// the other branch.
			if ( text.length() > 0 ) {
				text.deleteCharAt(text.length()- 1);
			}
		}
		lines = GameUtils.wrapText(GameCanvas.font, 
				text.toString(), 120);
		
		return lines;
	}
}
