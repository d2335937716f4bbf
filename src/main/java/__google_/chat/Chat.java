/*
 * Replaces normal chat delivery by cancelling each chat event and rebroadcasting the message
 * behind a name prefix. The prefix comes from whichever permissions plugin onEnable found and
 * stored in a static field. getDisplay reads that field on every message.
 */
package __google_.chat;

import __google_.permissions.Permissions;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class Chat extends JavaPlugin implements Listener {
	/**
	 * Stays null when neither permissions plugin is installed, so names fall back to plain grey.
	 */
	private static Plugin plugin;

	public void onEnable() {
		Bukkit.getPluginManager().registerEvents(this, this);
		plugin = null;
		// Prefer PermissionsEx, fall back to CrackerPermissions
		PluginManager pm = Bukkit.getPluginManager();
		plugin = pm.getPlugin("PermissionsEx");
		if (plugin != null)
			return;
		plugin = pm.getPlugin("CrackerPermissions");
	}

	@EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
	public void event(AsyncPlayerChatEvent e) {
		// Cancelled before the colour check, so a rejected message is dropped entirely rather than
		// sent unformatted.
		e.setCancelled(true);
		Player p = e.getPlayer();
		String name = p.getName();
		String display = getDisplay(name);
		if ((e.getMessage().contains("&")) && (!p.hasPermission("cracker.chat.color"))) {
			p.sendMessage("§cYou don't have permission to use color chat");
			return;
		}
		Bukkit.broadcastMessage(display + e.getMessage().replace('&', '§'));
	}

	private String getDisplay(String name) {
		String display = "§7" + name;
		if (plugin == null)
			display = "§7" + name;
		else if (plugin.getName().equals("PermissionsEx")) {
			PermissionUser user = ((PermissionsEx) plugin).getPermissionsManager().getUser(name);
			if (user != null)
				display = user.getPrefix() + user.getName() + user.getSuffix();
		} else if (plugin.getName().equals("CrackerPermissions")) {
			__google_.permissions.PermissionUser user = Permissions.getUser(name);
			if (user != null)
				display = user.getPrefix() + name + user.getSuffix();
		}
		// For example, player Steve with no permissions plugin yields "§7Steve§7: §f" before the
		// message text.
		return display + "§7: §f";
	}
}
