package daldador.model.asset;

import java.util.Map;

import daldador.model.reader.ModelReaderSettings;

import app.render.AssetRegistry;

public class ModelLibrary extends AssetRegistry<ModelReaderSettings, AsyncModel> {

	public ModelLibrary(){
		super();
	}
	public ModelLibrary(Map<ModelReaderSettings, AsyncModel> models){
		super(models);
	}
	
	/**
	 * Gets the model with {@code ID} from the models list stored in this library
	 * @param ID the ID of the asynchronous model (or one of these instances) to get
	 * @return the asynchronous model with {@code ID}, or {@code null} if no model is found with the specified ID
	 */
	public AsyncModel get(String ID){
		// This is a linear scan over every entry. If several models share an ID, the first one met
		// in map iteration order is returned. A null ID matches nothing and gives null.
		for(Map.Entry<ModelReaderSettings,AsyncModel> entry : entries.entrySet()) {
			if(entry.getValue().getID().equals(ID)) return entry.getValue();
		}
		return null;
	}
	
	/**
	 * Gets the key used for adding the model with {@code ID} into this library
	 * @param ID the id of the model
	 * @return the key used to add the model with {@code ID}, or {@code null} if no model with {@code ID} is contained in the library
	 */
	public ModelReaderSettings getKey(String ID) {
		for(Map.Entry<ModelReaderSettings,AsyncModel> entry : entries.entrySet()) {
			// Uses the same scan and matching rule as get(String). The returned key is what the
			// registry's key-based methods expect.
			if(entry.getValue().getID().equals(ID)) return entry.getKey();
		}
		return null;
	}
	
	/**
	 * Removes the model with {@code ID} from this library
	 * @param ID the id of the model
	 * @return the corresponding model, or {@code null} if no model with {@code ID} was found
	 */
	public AsyncModel remove(String ID){
		// The ID is first resolved to its settings key, because the registry stores entries by
		// that key.
		ModelReaderSettings key = getKey(ID);
		if(key == null) return null;
		return remove(key);
	}
	
	/**
	 * Returns {@code true} if this library contains the specified model.
	 * @param ID the id of the model
	 * @return {@code true} if this library contains a model with {@code ID}
	 */
	public boolean contains(String ID){
		ModelReaderSettings key = getKey(ID);
		// Checks the key again against the registry after the ID scan. A missing ID gives false.
		if(key != null && contains(key)) return true;
		else return false;
	}
	
}
