/*
 * Wraps one SharedPreferences store to keep a user's name, e-mail, a password digest and two long
 * texts, each under its own fixed key. The constructor takes a single Editor, and every setter and
 * the clearing method reuse it. Each of them puts a value and commits at once, so the value is on
 * disk when the call returns. Getters read straight from the SharedPreferences, not the editor,
 * and fall back to a default when the key is absent: "" for name, e-mail and password, and a
 * built-in Portuguese text for the privacy and terms entries. setSenha is the only setter that
 * transforms its input before storing it.
 */
package br.com.renneto.model;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Instances keep no state beyond the store and its editor, so two instances over the same
 * SharedPreferences see each other's committed writes through their getters.
 */
public class SettingsMain {

    /**
     * Key names under which each value is saved; renaming one leaves whatever was stored under the
     * old name unreachable, and the getter would fall back to its default. KEY_Senha holds the
     * "salt:hash" string built by setSenha, not the password.
     */
    private static final String
            KEY_Senha = "Senha",
            KEY_Nome = "Nome",
            KEY_Email = "Email",
            KEY_Privacidade = "Privacidade",
            KEY_Termos= "Termos";

    /**
     * The store every getter reads from; it must be non-null, because the constructor calls edit()
     * on it immediately.
     */
    SharedPreferences preferences;
    /**
     * One editor created in the constructor and shared by all writers; since each writer commits
     * right after its put, no change is left pending between calls.
     */
    SharedPreferences.Editor editor;

    public SettingsMain(SharedPreferences preferences) {
        this.preferences = preferences;
        // A null preferences fails here with a NullPointerException, before any field is usable.
        this.editor = this.preferences.edit();
    }

    private void setPreferences() {
    }

    public void cleanPreferences() {
        // clear() drops every key in this SharedPreferences file, not only the five above;
        // afterwards getSenha, getNome and getEmail return "" and the two text getters return
        // their built-in defaults.
        editor.clear();
        // commit() writes synchronously on the calling thread; the boolean it returns is not read.
        editor.commit();
    }

    /**
     * Keeps only a salted PBKDF2 hash of the password, as "salt:hash" in Base64, never the
     * password itself.
     */
    public void setSenha(String str) {
        try {
            // A fresh 16-byte salt on every call means saving the same password twice yields two
            // different stored strings, so a later check has to recompute the digest with the
            // stored salt instead of comparing strings.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // Derives a 256-bit (32-byte) key with 10000 HMAC-SHA1 iterations; a verifier must use
            // exactly this algorithm, iteration count and key length to reproduce it. A null str
            // fails here with a NullPointerException from toCharArray().
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(str.toCharArray(), salt, 10000, 256)).getEncoded();
            // With NO_WRAP the 16-byte salt encodes to 24 characters and the 32-byte hash to 44,
            // so the stored value is always 69 characters: 24, then ':', then 44. ':' is outside
            // the Base64 alphabet, so splitting on it is unambiguous.
            editor.putString(KEY_Senha, Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(hash, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            // Algorithm or key-spec failures surface as an unchecked exception; because it leaves
            // the method before the put runs, the commit below is skipped and the previously
            // stored value stays.
            throw new IllegalStateException(e);
        }
        // Reached only after the digest was built and put, so a successful call always leaves the
        // new "salt:hash" on disk.
        editor.commit();
    }

    /** The stored hash of the password, or "". */
    public String getSenha() {
        // Returns the full "salt:hash" string produced by setSenha, so a check splits it on ':',
        // decodes both halves and reruns PBKDF2 with the salt; "" means no password was set or the
        // store was cleared, and splitting it yields no such pair.
        return preferences.getString(KEY_Senha, "");
    }


    public void setNome(String str) {
        // Stored verbatim; a null str removes the key, because SharedPreferences treats putString
        // with null as remove, so getNome then returns "".
        editor.putString(KEY_Nome, str);
        editor.commit();
    }

    public String getNome() {
        // Returns the committed value, or "" when the key is absent.
        return preferences.getString(KEY_Nome, "");
    }

    public void setEmail(String str) {
        // Stored as given with no format check here; the e-mail pattern in Utils.regEx is not
        // applied by this class. As with the name, a null str removes the key.
        editor.putString(KEY_Email, str);
        editor.commit();
    }

    public String getEmail() {
        // Returns the committed value, or "" when the key is absent.
        return preferences.getString(KEY_Email, "");
    }

    public void setPrivacidade(String str) {
        // Any stored value, even "", replaces the built-in text in getPrivacidade; only a missing
        // key, for example after passing null here or after cleanPreferences, brings the default
        // back.
        editor.putString(KEY_Privacidade, str);
        editor.commit();
    }

    public String getPrivacidade() {
        // The second argument is the fallback, used only while KEY_Privacidade is absent; it is
        // never written to the store, so changing this literal alters what users get until some
        // value is saved.
        return preferences.getString(KEY_Privacidade,"Nós sabemos o quanto é importante para você conhecer e estar seguro sobre a utilização dos seus dados pessoais. Por isso, nos preocupamos em esclarecer e divulgar nossa política de utilização dessas informações. Assim, você poderá entender melhor quais informações obtemos e como as utilizamos. Dedique alguns minutos do seu tempo para ler essa política e aproveitar de forma consciente e segura tudo o que o APP tem para oferecer. Para assegurar regras claras e precisas, nós podemos alterar essa política de tempos em tempos, e sendo assim, recomenda sua leitura periodicamente.\n" +
                "\n" +
                "Esta política permitirá que você saiba:\n" +
                "\n" +
                "Quais são as informações que obtemos\n" +
                "\n" +
                "As informações pessoais são obtidas quando você se cadastra. Durante o processo de cadastro, você deverá informar o seu nome completo, data de nascimento, número de celular válido e e-mail.\n" +
                "\n" +
                "É vedado aos ou usuários escolher expressões malsoantes, injuriosas, coincidentes com marcas de produtos ou serviços de terceiros, denominações sociais, expressões publicitárias, nomes ou pseudônimos de personalidades públicas, de pessoas famosas ou registrados por terceiros, ou que não remetam à identidade do cadastrante e, em geral, contrários à lei, à ordem ou às exigências da moral e dos bons costumes comumente aceitos. Além disso, é terminantemente proibido o uso de nomes de marcas, programas, produtos e serviços de propriedade de terceiros.\n" +
                "\n" +
                "O usuário que desobedecer ao estabelecido no parágrafo supra poderá ter o seu cadastro cancelado e bloqueado sem aviso prévio e a nosso critério exclusivo.\n" +
                "\n" +
                "Como serão utilizadas estas informações\n" +
                "\n" +
                "O nome do usuário que enviou informações para nós, por meio do Produto, será divulgado nas obras audiovisuais por ela produzidas.\n" +
                "\n" +
                "As informações fornecidas para nós também serão utilizadas para personalizar as funcionalidades do aplicativo. Isso inclui serviços de personalização, comunicações interativas e outros tipos de serviços. Sabendo mais sobre você, nós podemos te proporcionar uma melhor experiência no App.\n" +
                "\n" +
                "As informações também poderão ser utilizadas para gerar dados estatísticos gerais com finalidade informativa ou comercial. As informações coletadas poderão ser utilizadas para estudos de caso.\n" +
                "\n" +
                "As informações pessoais individuais não serão comercializadas ou fornecidas a terceiros, salvo para concessão do crédito junto à obra audiovisual produzida e em estrito cumprimento de ordens judiciais ou procedimentos jurídicos similares.\n" +
                "\n" +
                "Quem coleta as informações\n" +
                "\n" +
                "As informações pessoais serão enviadas somente a sites administrados por nós, a não ser que seja indicado de forma diferente.\n" +
                "\n" +
                "Com quem suas informações podem ser compartilhadas\n" +
                "\n" +
                "Nós não temos como prática a divulgação de informações que possam identificá-lo, salvo quando autorizado por você ou em circunstâncias previstas nesta presente política. Caso você envie informações/conteúdo para nós por meio do Produto, seu nome será divulgado na obra audiovisual produzida utilizando o material enviado por você. Em alguns casos, essa identificação também será necessária, caso você ganhe um prêmio cuja entrega, para ser feita, necessite de suas informações pessoais. A revelação dos seus dados poderá ainda acontecer devido a exigências legais. Podemos revelar suas informações pessoais em algumas circunstâncias, listadas nos casos a seguir: Nós podemos divulgar estatísticas agregadas para grupos de usuários (por exemplo, 45% dos nossos usuários são do sexo feminino) com o objetivo de descrever a utilização do Aplicativo para prováveis parceiros, anunciantes etc., bem como tendo em vista outros objetivos legais.\n" +
                "\n" +
                "Outros: Nós também podemos divulgar informações sobre o usuário em casos especiais nos quais temos razão para acreditar que a divulgação dessas informações é necessária para identificar, entrar em contato ou agir legalmente contra alguém que possa estar causando danos ou interferindo (intencional ou não intencionalmente) nos direitos ou na propriedade do APP, de outros usuários do APP ou de qualquer pessoa que seja prejudicada por tais atividades. Nós podemos divulgar informações sobre o usuário quando exigido por lei e com objetivos administrativos ou outros que considerarmos necessários para manter e aprimorar o Aplicativo.\n" +
                "\n" +
                "O que mais você precisa saber sobre sua privacidade on-line\n" +
                "\n" +
                "Nenhuma transmissão de dados na Internet é 100% segura. Sendo assim, embora a nós sempre façamos o possível para proteger suas informações pessoais, não é possível garantir a segurança de todas as informações que você venha a nos fornecer. É uma decisão pessoal a utilização do Aplicativo nessas condições.\n");
    }


    public void setTermos(String str) {
        // Same rule as setPrivacidade: a saved value, even "", hides the built-in terms text, and
        // null removes the key so the default returns.
        editor.putString(KEY_Termos, str);
        editor.commit();
    }

    public String getTermos() {
        // Returns the saved terms if KEY_Termos exists, otherwise the built-in text below; like
        // the privacy default, this literal lives only in code and is never copied into the store.
        return preferences.getString(KEY_Termos,"O presente Termo regulamenta a utilização pelo INTERNAUTA do Produto \"Civitas\" (doravante denominado \"Produto\"), destinado à postagem de vídeos, fotografias e textos (doravante denominados \"Material\"), disponibilizado gratuitamente, inscrito no CNPJ sob o nº 00.000.000/0000-00, com sede na Cidade e Estado de São Carlos, através do Portal www.civitas.example (doravante denominado \"Portal\"), bem como a licença de uso que o INTERNAUTA concede à Civitas do Material postado através do Produto.\n" +
                "\n" +
                "A - Disposições Gerais para Uso do Produto:\n" +
                "1. O cadastramento do INTERNAUTA para uso do Produto será feito através do seguinte procedimento:\n" +
                "(i) o INTERNAUTA deverá completar o processo prévio de cadastramento online no site no aplicativo, fornecendo nome completo; sexo; data de nascimento; e-mail para contato.\n" +
                "\n" +
                "(ii) o INTERNAUTA deverá ter 18 (dezoito) anos completos, no mínimo, e ser plenamente capaz. No caso de menores de 18 (dezoito) anos e outras pessoas que necessitem de representação na forma da lei, estes devem estar devidamente representados ou assistidos, conforme o caso, por seus pais ou responsáveis legais, os quais deverão preencher o cadastro do Produto em caráter de representação ou assistência ao INTERNAUTA, responsabilizando-se integralmente por este e por seus atos;\n" +
                "\n" +
                "(iii) o INTERNAUTA, após cadastrar-se e realizar seu login, fornecendo a senha e aceitando o presente Termo, poderá postar o Material através da Internet e/ou das Tecnologias de Plataforma Wireless.\n" +
                "\n" +
                "1.1. O INTERNAUTA deverá ter o máximo de atenção quando de seu cadastramento através da Web, ficando certo, desde já, que a nós não nos responsabilizamos por erros do INTERNAUTA no seu cadastramento, como, por exemplo, cadastro duplo na Web, informação errada de dados, etc.\n" +
                "\n" +
                "1.2. É terminantemente proibida a realização de mais de um cadastro por INTERNAUTA, bem como a assunção pelo mesmo, sem autorização, da identidade de outro INTERNAUTA. Em ambos os casos, Civitas se reserva o direito de bloquear o acesso sem aviso prévio ao INTERNAUTA.\n" +
                "\n" +
                "1.3. Aplicam-se ao presente os termos e condições estabelecidos na Política de Segurança e Privacidade do Portal civitas.example, disponível na home page do Portal.\n" +
                "2. Não serão aceitos por Civitas o envio de Material pelo INTERNAUTA:\n" +
                "(i) que desrespeite a legislação brasileira, de um modo geral e, em especial, as leis de direito autoral e/ou de propriedade intelectual;\n" +
                "\n" +
                "(ii) que contenha imagens, mensagens ou qualquer classe de conteúdo de cunho pornográfico, pedófilo, racista, violento, ou ainda ofensivo à honra, à vida privada, à imagem, à intimidade pessoal e familiar, ou de qualquer maneira ofensivo ou contrário às leis, à ordem, à moral e aos bons costumes;\n" +
                "\n" +
                "(iii) produzido com o intuito de cometer fraude ou estimular a prática de condutas ilícitas ou contrárias à moral;\n" +
                "\n" +
                "(iv) produzido sem a devida e prévia obtenção expressa e por escrito de todas as autorizações e consentimentos de terceiros que eventualmente apareçam no Material e/ou sejam titulares de direitos sobre o mesmo.\n" +
                "\n" +
                "(iv) que desrespeite a legislação eleitoral e partidária, cabendo ao INTERNAUTA total e exclusiva responsabilidade pelo conteúdo por ele disponibilizado  isentando Civitas de qualquer responsabilidade decorrente da violação da legislação citada.\n" +
                "\n" +
                "3. O Material poderá ou não ser selecionado, e, consequentemente, utilizado ou não por Civitas, a seu exclusivo critério e sem limitação de prazo, na forma prevista no item \"B\" abaixo, ficando desde já ajustado que o Material enviado pelo INTERNAUTA, selecionado ou não, poderá ser descartado a qualquer tempo por Civitas, a seu exclusivo critério, independente de notificação prévia.\n" +
                "\n" +
                "4. Civitas se reserva o direito de alterar quaisquer aspectos do presente Produto, podendo suspender ou cancelar o mesmo, a seu exclusivo critério e a qualquer tempo, independente de aviso prévio ao INTERNAUTA.\n" +
                "\n" +
                "5. Civitas se EXIME DE TODA E QUALQUER RESPONSABILIDADE PELOS DANOS E PREJUÍZOS DE QUALQUER NATUREZA QUE POSSAM SER DEVIDOS EM RAZÃO DO ACESSO, INTERCEPTAÇÃO, ELIMINAÇÃO, ALTERAÇÃO, MODIFICAÇÃO OU MANIPULAÇÃO, POR TERCEIROS NÃO AUTORIZADOS, DOS ARQUIVOS E COMUNICAÇÕES TRANSMITIDOS ATRAVÉS DO PRODUTO.\n" +
                "\n" +
                "6. Civitas se reserva o direito de cancelar e/ou bloquear o acesso dos INTERNAUTAS, a qualquer momento e sem prévio aviso, caso seja constatado que este pratique ou venha a praticar algum ato ou mantenha ou venha a manter conduta que (i) viole as leis e regulamentos federais, estaduais e/ou municipais, (ii) contrarie este Termo, e (iii) viole os princípios da moral e dos bons costumes.\n" +
                "\n" +
                "7. A marcação do check-box ao lado do texto \"Concordo com os Termos\", seguida pelo clique no botão \"aceitar\" e pela postagem do Material é considerada, para todos os fins de direito, como aceitação pelo INTERNAUTA, via Web, de todos os termos e condições do presente Termo, passando o mesmo a regular a relação entre as Partes.\n" +
                "\n" +
                "B - Licença de Uso do Material:\n" +
                "\n" +
                "1. Através da postagem do Material disponibilizado para possível seleção por Civitas, o INTERNAUTA, devidamente inscrito de acordo com o previsto neste Termo, concede à Civitas, automática e gratuitamente, em caráter irrestrito, irrevogável e irretratável, licença para esta utilizar/fixar o Material, na íntegra ou em partes, nas obras audiovisuais por ela produzidas, doravante denominadas OBRAS, e/ou no Portal bem como para as demais finalidades previstas neste instrumento.\n" +
                "\n" +
                "2. Em virtude do avençado acima, reconhece expressamente o INTERNAUTA que  Civitas poderemos livremente dispor do Material, bem como de seus extratos, trechos ou partes, dando-lhe qualquer utilização econômica, sem que ao INTERNAUTA caiba qualquer remuneração ou compensação, podendo, exemplificativamente, transmiti-lo via televisão de qualquer espécie (televisão aberta ou televisão por assinatura, através de todas as formas de transporte de sinal existentes), em circuito interno, portais de voz, mídia impressa ou eletrônica, mala direta, entre outros, fixá-lo e comercializá-lo em qualquer tipo de suporte material, armazená-lo em acervo (inclusive em base de dados na Internet), associar o Material a qualquer tipo de publicidade, desenvolver qualquer atividade de licenciamento de produtos e/ou serviços derivados do Material, disseminá-lo através da Internet, Internet Protocol (IPTV) e/ou qualquer sistema de telecomunicações, fixo ou móvel, ceder os direitos sobre o Material a terceiros, ou, dar-lhe qualquer outra utilização, podendo, ainda, reduzi-lo, alterá-lo, compactá-lo ou editá-lo.\n" +
                "\n" +
                "2.1. As utilizações previstas no item 2 supra, ou ainda qualquer outra que pretenda a Civitas dar às OBRAS e/ou ao Material, poderão ocorrer sem limitação de tempo ou de número de vezes, no Brasil e/ou no exterior, sem que seja devida ao INTERNAUTA qualquer remuneração.\n" +
                "\n" +
                "2.2. - O INTERNAUTA se compromete a não ceder ou de qualquer forma autorizar a utilização do Material para outros aplicativos.\n" +
                "\n" +
                "3. O INTERNAUTA declara e garante, ainda, que: (i) o Material encaminhado à Civitas está de acordo com as disposições legais aplicáveis; (ii) a utilização de qualquer material protegido por direito autoral e direitos da personalidade na concepção do Material encontra-se regularizada; (iii) obteve os licenciamentos de direitos, permissões e autorizações eventualmente necessárias para a execução e/ou exibição do Material, inclusive quanto a direitos de uso de imagem e voz de terceiros, se aplicável; e (iv) o Material não viola direitos de terceiros, incluindo, sem se limitar a, direitos autorais e direitos da personalidade.\n" +
                "4. O INTERNAUTA declara, desde já, ser o único e exclusivo titular de todos os direitos autorais patrimoniais sobre o Material enviado, sendo responsável, outrossim, integralmente pela licença de uso ora concedida, inclusive com relação à autorização de uso das imagens e vozes de terceiros que eventualmente apareçam no Material, não tendo Civitas qualquer responsabilidade ou controle sobre o mesmo. Em decorrência da presente declaração, o INTERNAUTA, desde já, obriga-se, caso venha a ser chamado a responder judicial ou extrajudicialmente pela prática de um ato ilícito e/ou ilegal através da utilização do Produto, a isentar a Civitas de quaisquer responsabilidades, bem como a requerer a exclusão da mesma do processo, se for o caso, bem como a indenizar a Civitas por toda e qualquer despesa que esta venha a incorrer, incluindo-se, porém não se limitando, a indenizações, custas judiciais e/ou honorários advocatícios.\n" +
                "\n" +
                "5. Na hipótese de qualquer INTERNAUTA ou um terceiro considerar que existem fatos ou circunstâncias que constituam ilicitude na utilização de qualquer conteúdo acessível através do Produto e, em particular, quaisquer Materiais que representem práticas criminosas, violação de direitos de propriedade intelectual ou outros direitos, este deverá enviar uma comunicação à Civitas, através do endereço de email contato@civitas.example os seguintes dados:\n" +
                "\n" +
                "(i) dados pessoais: nome, endereço, número de telefone e endereço de correio eletrônico do reclamante;\n" +
                "\n" +
                "(ii) especificação da suposta atividade ilícita ocorrida no Produto e, em particular, quando se tratar de suposta violação de direitos autorais, indicação precisa e completa dos conteúdos protegidos e supostamente infringidos;\n" +
                "\n" +
                "(iii) fatos ou circunstâncias que revelam o caráter ilícito de tal atividade;\n" +
                "\n" +
                "(iv) no caso de utilização indevida de criações intelectuais ou qualquer tipo de usurpação de direitos, declaração expressa e clara de que a utilização dos conteúdos foi realizada sem o consentimento do titular dos direitos de propriedade intelectual supostamente infringidos, quando aplicável;\n" +
                "\n" +
                "(v) declaração expressa, clara e sob a responsabilidade do reclamante de que a informação proporcionada na notificação é exata e de que a utilização do conteúdo dos arquivos indicados constitui uma violação dos seus direitos de propriedade intelectual, se aplicável. Estas notificações deverão ser enviadas à Civitas por meio dos meios disponíveis de comunicação.\n" +
                "6. O INTERNAUTA declara ter lido, estar ciente e de pleno acordo com o conteúdo e condições deste Termo.\n" +
                "7. Fica eleito o Foro Central da Comarca da Cidade de São Paulo, Estado de São Paulo, para dirimir quaisquer questões oriundas deste Termo, desistindo as Partes de qualquer outro, por mais privilegiado que seja. Qualquer disputa que surja em virtude do presente Termo será regulada pela Legislação Brasileira.\n");
    }

}
