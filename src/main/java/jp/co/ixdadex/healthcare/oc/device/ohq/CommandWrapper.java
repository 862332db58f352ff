/*
 * Wraps an OhqCommand so code in this package passes CommandWrapper around; wrap and unwrap
 * convert between the two types and both map null to null, while clone duplicates the wrapped
 * command through its copy method.
 */
package jp.co.ixdadex.healthcare.oc.device.ohq;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqCommand;

/**
 * 微力ライブラリ内の{@link OhqCommand}をラップします。<br>
 *
 */
public class CommandWrapper implements Cloneable {
    
    /** ログ出力用TAG */
    private static final String TAG = "p";
    
    /** ラップされる微力コマンド */
    public OhqCommand command = null;
    
    /**
     * コマンドコードからインスタンスを生成します。<br>
     * 
     * @param command 微力コマンドコード
     */
    public CommandWrapper(int command) {
        // The given code becomes the second argument of a new OhqCommand.
        this.command = new OhqCommand(5, command);
    }
    
    /**
     * 既存の微力コマンドインスタンスをラップします。<br>
     * 
     * @param command 微力コマンドインスタンス
     */
    private CommandWrapper(OhqCommand command) {
        // No null check here; wrap filters null before calling this.
        this.command = command;
    }
    
    /**
     * 微力ライブラリのコマンドインスタンスをラップします。<br>
     * 
     * @param command 微力コマンドインスタンス
     * @return インスタンス
     */
    public static CommandWrapper wrap(OhqCommand command) {
        if (command == null) {
            return null;
        }
        return new CommandWrapper(command);
    }

    /**
     * 微力ライブラリのコマンドインスタンスをアン・ラップします。<br>
     * 
     * @param command ラップされたコマンド
     * @return 微力コマンドインスタンス
     */
    public static OhqCommand unwrap(CommandWrapper command) {
        if (command == null) {
            return null;
        }
        return command.command;
    }
    
    @Override
    public Object clone() {
        // command must be non-null here or a NullPointerException follows; since super.clone is
        // not used, a subclass instance also comes back as a plain CommandWrapper.
        return wrap(this.command.copy());
    }
}
