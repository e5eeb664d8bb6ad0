package daldador.model.asset;

import java.util.Map;

import daldador.model.reader.ReaderSettings;

import app.render.AssetRegistry;

public class MotionLibrary extends AssetRegistry<ReaderSettings, AsyncMotion> {


	public MotionLibrary(){
		super();
	}
	public MotionLibrary(Map<ReaderSettings, AsyncMotion> motions){
		super(motions);
	}
		
	/**
	 * Gets the model motion with {@code ID} from the motions list stored in this library
	 * @param ID the ID of the asynchronous motion (or one of these instances) to get
	 * @return the asynchronous motion with {@code ID}, or {@code null} if no motion is found with the specified ID
	 */
	public AsyncMotion get(String ID){
		// This is a linear scan over every entry. If several motions share an ID, the first one
		// met in map iteration order is returned. A null ID matches nothing and gives null.
		for(Map.Entry<ReaderSettings,AsyncMotion> entry : entries.entrySet()) {
			if(entry.getValue().getID().equals(ID)) return entry.getValue();
		}
		return null;
	}
	
	/**
	 * Gets the key used for adding the motion with {@code ID} into this library
	 * @param ID the id of the motion
	 * @return the key used to add the motion with {@code ID}, or {@code null} if no motion with {@code ID} is contained in the library
	 */
	public ReaderSettings getKey(String ID) {
		for(Map.Entry<ReaderSettings,AsyncMotion> entry : entries.entrySet()) {
			// Uses the same scan and matching rule as get(String). The returned key is what the
			// registry's key-based methods expect.
			if(entry.getValue().getID().equals(ID)) return entry.getKey();
		}
		return null;
	}
	
	/**
	 * Removes the motion with {@code ID} from this library
	 * @param ID the id of the motion
	 * @return the corresponding motion, or {@code null} if no motion with {@code ID} was found
	 */
	public AsyncMotion remove(String ID){
		// The ID is first resolved to its reader settings key, because the registry stores entries
		// by that key.
		ReaderSettings key = getKey(ID);
		if(key == null) return null;
		return remove(key);
	}
	
	/**
	 * Returns {@code true} if this library contains the specified motion.
	 * @param ID the id of the motion
	 * @return {@code true} if this library contains a motion with {@code ID}
	 */
	public boolean contains(String ID){
		ReaderSettings key = getKey(ID);
		// Checks the key again against the registry after the ID scan. A missing ID gives false.
		if(key != null && contains(key)) return true;
		else return false;
	}
		
}
