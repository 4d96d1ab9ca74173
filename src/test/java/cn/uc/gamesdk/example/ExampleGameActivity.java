package cn.uc.gamesdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CoreDispatcher;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.shell.ShellCallbackListener;

/**
 * An example game, the host's part: it sets the SDK up, sends the init command with the server's
 * address (the intent's "debugHost"), then Login, SubmitExtendData, EnterUserCenter, Logout and
 * ExitSdk, each after the one before has answered, and prints what each listener gets.
 */
public class ExampleGameActivity extends Activity {
	/**
	 * Created with the activity, so posted steps run on its thread's looper after the SDK's
	 * callback has returned.
	 */
	private final Handler handler = new Handler();

	private final Runnable login = new Runnable() {
		public void run() {
			// Each step starts only from the answer to the step before it. Any code other than the
			// expected one stops the chain.
			send(Commands.Login, new Bundle(), print("login", 0, enterGame));
		}
	};

	/** Logged in: the game tells the SDK the player's role, then opens the user centre */
	private final Runnable enterGame = new Runnable() {
		public void run() {
			Bundle role = new Bundle();
			role.putString("type", "loginGameRole");
			role.putString("data", "{\"roleId\":\"r1\",\"roleName\":\"hero\",\"roleLevel\":\"9\","
					+ "\"zoneId\":\"z1\",\"zoneName\":\"east\"}");
			// No listener is passed, so the user centre opens straight after without waiting for
			// an answer.
			send(Commands.SubmitExtendData, role, null);
			send(Commands.EnterUserCenter, new Bundle(), print("userCenter", 0, logout));
		}
	};

	private final Runnable logout = new Runnable() {
		public void run() {
			send(Commands.Logout, new Bundle(), print("logout", 0, exit));
		}
	};

	/** After logout, or when the player presses Back, the game asks to exit */
	private final Runnable exit = new Runnable() {
		public void run() {
			// Only -702 finishes the activity. Any other answer is printed and the game stays
			// open.
			send(Commands.ExitSdk, new Bundle(), print("exit", -702, new Runnable() {
				public void run() {
					finish();
				}
			}));
		}
	};

	@Override
	public void onBackPressed() {
		// super isn't called, so Back alone never closes the game; the answer to the exit request
		// decides. Back can come at any point in the chain.
		exit.run();
	}

	/** A listener that prints what it gets and, on the given code, goes on with the next step */
	private UCCallbackListener<String> print(final String name, final int code, final Runnable next) {
		return new UCCallbackListener<String>() {
			@Override
			public void callback(int statusCode, String msg) {
				System.out.println(name + ": " + statusCode + " " + msg);
				if (statusCode == code) {
					handler.post(next);
				}
			}
		};
	}

	private void send(Commands command, Bundle params, UCCallbackListener<String> listener) {
		// The activity is passed with every command.
		CoreDispatcher.getInstance().getDispatcher(command).invoke(command, params, this, listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context and listener are set before the first command is sent.
		CoreDispatcher.getInstance().setContext(this);
		CoreDispatcher.getInstance().setSdkCallbackListener(new ShellCallbackListener());

		Bundle debugConfig = new Bundle();
		debugConfig.putBoolean("rexInitEnable", true);
		debugConfig.putString("initRexConfigOption", "");
		// This is null when the intent has no "debugHost" extra.
		debugConfig.putString("debugHost", getIntent().getStringExtra("debugHost"));
		Bundle gameParam = new Bundle();
		gameParam.putInt("cpId", 1);
		gameParam.putInt("gameId", 1001);
		gameParam.putInt("serverId", 1);
		gameParam.putBoolean("enablePayHistory", true);
		gameParam.putBoolean("enableUserChange", false);
		gameParam.putBundle("debugConfig", debugConfig);
		Bundle params = new Bundle();
		params.putInt("logLevel", 0);
		params.putInt("orientation", 0);
		params.putBoolean("debugMode", true);
		params.putInt("loginUISwitchByCp", 0);
		params.putBundle("gameParam", gameParam);
		// the init listener also hears the SDK's screens open (-700) and close (-701)
		send(Commands.InitSdk, params, print("init", 0, login));
	}
}
