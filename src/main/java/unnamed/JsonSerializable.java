package unnamed;

import org.json.JSONException;

public interface JsonSerializable {

  /**
   * Returns a JSON representation of this instance.
   */
  String toJson() throws JSONException;
}
