/*
 * Maps the platform's named script functions to fixed or locally produced results and supplies the
 * game's startup settings and screen. The host calls initModule and getAdaManager to set engine
 * settings before the GameScreen is built. It calls invokeFunction by name, and the result is
 * written into the ScriptValue passed as the second argument. The only non-constant result is an
 * identifier that getUniqueId generates once and keeps in the DataStore.
 */
package emulator;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaManager;

import engine.detail.ScriptValue;

import extend.DataStore;

import game.GameScreen;

import java.util.UUID;

public class Emulator extends AdaApplication{
    /**
     * Returns a stored identifier. When the "unqueid" selection fails, a random UUID is saved
     * under "id". Otherwise the store is loaded and "id" is read back. Any exception yields an
     * empty string.
     */
    public String getUniqueId(){
        String v;
        try{
            if(!DataStore.select("unqueid")){
                String randomName = UUID.randomUUID().toString();
                DataStore.put("id", new ScriptValue(randomName));
                DataStore.save();
                v = randomName;
            }
            else{
                DataStore.load();
                v = DataStore.get("id").getString();
            }
        }
        catch(Exception e){
            v = "";
        }
        return v;
    }

    @Override
    public AdaManager getAdaManager(AdaContext context){
        // These settings are written before the GameScreen is constructed, so its constructor can
        // already read them.
        engine.GameSettings.setInt("Quality", 2);
        engine.GameSettings.setInt("OS", 0);
        return new GameScreen(this, context);
    }

    @Override
    public void initModule(){
        engine.GameSettings.setInt("Agent", 500);
        engine.GameSettings.setInt("Channel", 1);
    }

    @Override
    public boolean invokeFunction(String name, Object arg0, Object arg1){
        // arg1 must be a ScriptValue, or the cast throws ClassCastException; arg0 is never read.
        ScriptValue retval = (ScriptValue)arg1;
        // functions are told apart by the hash code of their name only
        switch(name.hashCode()){
        case -849777381:
            retval.setString("");
            break;
        case -542156326:
            retval.assign(null);
            break;
        case 1958493066:
            retval.setString("00-00-00-00-00-00");
            break;
        case 472058909:
            retval.setString("00000000-0000-0000-0000-000000000000");
            break;
        case 491580797:
            retval.setString(getUniqueId());
            break;
        // This case leaves retval untouched but still reports the function as handled.
        case -65120089:
            break;
        case 44414001:
            retval.setNumber(999);
            break;
        case -1626702538:
        case -1257113030:
            retval.setNumber(2);
            break;
        default:
            // Returning false tells the caller that no case matched.
            return false;
        }
        return true;
    }
}
