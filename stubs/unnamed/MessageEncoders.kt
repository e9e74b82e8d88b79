// Stand-in for a data-encoder config and the shortened message classes and encoders that the
// analytics bridge registers in it: jd0 records each class-encoder pair; each encoder is one instance, a.
package unnamed

/** An encoder config that keeps each registration. */
open class jd0 {
    @JvmField val encoders: MutableMap<Class<*>, Any> = LinkedHashMap()

    open fun registerEncoder(type: Class<*>, encoder: Any): jd0 {
        encoders[type] = encoder
        return this
    }
}

/** A message class whose companion holds the precondition checks. */
class z74 {
    companion object {
        @JvmStatic fun f(value: Any?): Any = value ?: throw NullPointerException("null reference")

        @JvmStatic fun d(value: String?): String {
            if (value.isNullOrEmpty()) throw IllegalArgumentException("Given String is empty or null")
            return value
        }
    }
}

class jk; class eg; class wa1; class oh; class w00; class jg; class v7; class xf
class ta1; class nh; class j20; class kg; class mh0; class zg; class lh0; class yg
class si1; class qh; class pg0; class xg; class a14; class l64; class d14; class s14
class q14; class oy3; class my3; class c04; class w54; class jy3; class fy3; class p24
class e84; class vz3; class mz3; class r24; class p54; class r54; class o54; class c24
class b84; class g24; class o34; class v34; class t34; class r34; class s44; class u44
class z44; class x44; class a24; class b54; class d54; class f54; class g54; class l54
class j54; class q44; class p04; class m44; class k44; class o44; class u54; class z64
class fx3; class fr; class zw3; class cx3; class jx3; class hx3; class lx3; class ox3
class qx3; class tx3; class vx3; class wf3; class cg3; class zf3; class l04; class qy3
class lc3; class tb3; class iz3; class sc3; class qc3; class pd3; class nd3; class ad3
class wc3; class re3; class pe3; class ye3; class ve3; class sf3; class pf3; class ef3
class ze3; class mf3; class if3; class q74; class b74; class j74; class i74; class d74
class o74; class m74; class g74; class u74; class z54; class j04; class s04; class ww3
class xz3; class n04; class kz3; class zy3; class dz3; class xy3; class gz3; class x14
class v14; class gb3; class s64; class w64; class t64; class sw3; class cy3; class ay3
class xx3; class i24; class n24; class l24; class jd3; class ed3; class v24; class d34
class x24; class b34; class ee3; class ce3; class d64; class a64; class n64; class p64
class y34; class h44; class z34; class e44; class te3; class se3; class a04; class pz3
class g34; class l34; class i34; class le3; class je3

object af { @JvmField val a = this }
object hf { @JvmField val a = this }
object bf { @JvmField val a = this }
object ze { @JvmField val a = this }
object gf { @JvmField val a = this }
object cf { @JvmField val a = this }
object ff { @JvmField val a = this }
object ef { @JvmField val a = this }
object jf { @JvmField val a = this }
object df { @JvmField val a = this }
object yo3 { @JvmField val a = this }
object mv3 { @JvmField val a = this }
object bp3 { @JvmField val a = this }
object jp3 { @JvmField val a = this }
object fp3 { @JvmField val a = this }
object mp3 { @JvmField val a = this }
object em3 { @JvmField val a = this }
object bm3 { @JvmField val a = this }
object ao3 { @JvmField val a = this }
object qu3 { @JvmField val a = this }
object yl3 { @JvmField val a = this }
object wl3 { @JvmField val a = this }
object sq3 { @JvmField val a = this }
object jn3 { @JvmField val a = this }
object sn3 { @JvmField val a = this }
object gn3 { @JvmField val a = this }
object uq3 { @JvmField val a = this }
object iu3 { @JvmField val a = this }
object lu3 { @JvmField val a = this }
object gu3 { @JvmField val a = this }
object zp3 { @JvmField val a = this }
object dk3 { @JvmField val a = this }
object cq3 { @JvmField val a = this }
object pr3 { @JvmField val a = this }
object zr3 { @JvmField val a = this }
object wr3 { @JvmField val a = this }
object tr3 { @JvmField val a = this }
object at3 { @JvmField val a = this }
object ct3 { @JvmField val a = this }
object kt3 { @JvmField val a = this }
object ht3 { @JvmField val a = this }
object yp3 { @JvmField val a = this }
object mt3 { @JvmField val a = this }
object qt3 { @JvmField val a = this }
object st3 { @JvmField val a = this }
object vt3 { @JvmField val a = this }
object zt3 { @JvmField val a = this }
object du3 { @JvmField val a = this }
object ns3 { @JvmField val a = this }
object ro3 { @JvmField val a = this }
object ts3 { @JvmField val a = this }
object rs3 { @JvmField val a = this }
object xs3 { @JvmField val a = this }
object nu3 { @JvmField val a = this }
object gw3 { @JvmField val a = this }
object wk3 { @JvmField val a = this }
object sk3 { @JvmField val a = this }
object qk3 { @JvmField val a = this }
object uk3 { @JvmField val a = this }
object cl3 { @JvmField val a = this }
object zk3 { @JvmField val a = this }
object el3 { @JvmField val a = this }
object gl3 { @JvmField val a = this }
object il3 { @JvmField val a = this }
object kl3 { @JvmField val a = this }
object nl3 { @JvmField val a = this }
object qj3 { @JvmField val a = this }
object wj3 { @JvmField val a = this }
object tj3 { @JvmField val a = this }
object ko3 { @JvmField val a = this }
object hm3 { @JvmField val a = this }
object kg3 { @JvmField val a = this }
object mg3 { @JvmField val a = this }
object wm3 { @JvmField val a = this }
object og3 { @JvmField val a = this }
object rg3 { @JvmField val a = this }
object qh3 { @JvmField val a = this }
object sh3 { @JvmField val a = this }
object ug3 { @JvmField val a = this }
object xg3 { @JvmField val a = this }
object hi3 { @JvmField val a = this }
object li3 { @JvmField val a = this }
object ui3 { @JvmField val a = this }
object wi3 { @JvmField val a = this }
object kj3 { @JvmField val a = this }
object nj3 { @JvmField val a = this }
object zi3 { @JvmField val a = this }
object bj3 { @JvmField val a = this }
object ej3 { @JvmField val a = this }
object gj3 { @JvmField val a = this }
object xu3 { @JvmField val a = this }
object jm3 { @JvmField val a = this }
object wp3 { @JvmField val a = this }
object up3 { @JvmField val a = this }
object mn3 { @JvmField val a = this }
object uu3 { @JvmField val a = this }
object su3 { @JvmField val a = this }
object av3 { @JvmField val a = this }
object eo3 { @JvmField val a = this }
object kw3 { @JvmField val a = this }
object ow3 { @JvmField val a = this }
object iw3 { @JvmField val a = this }
object dv3 { @JvmField val a = this }
object ho3 { @JvmField val a = this }
object uo3 { @JvmField val a = this }
object fk3 { @JvmField val a = this }
object vn3 { @JvmField val a = this }
object no3 { @JvmField val a = this }
object zm3 { @JvmField val a = this }
object om3 { @JvmField val a = this }
object qm3 { @JvmField val a = this }
object lm3 { @JvmField val a = this }
object tm3 { @JvmField val a = this }
object rp3 { @JvmField val a = this }
object pp3 { @JvmField val a = this }
object gg3 { @JvmField val a = this }
object wv3 { @JvmField val a = this }
object bw3 { @JvmField val a = this }
object yv3 { @JvmField val a = this }
object zj3 { @JvmField val a = this }
object ul3 { @JvmField val a = this }
object sl3 { @JvmField val a = this }
object ql3 { @JvmField val a = this }
object lq3 { @JvmField val a = this }
object pq3 { @JvmField val a = this }
object mq3 { @JvmField val a = this }
object kh3 { @JvmField val a = this }
object oh3 { @JvmField val a = this }
object wq3 { @JvmField val a = this }
object er3 { @JvmField val a = this }
object ar3 { @JvmField val a = this }
object cr3 { @JvmField val a = this }
object uh3 { @JvmField val a = this }
object xh3 { @JvmField val a = this }
object jv3 { @JvmField val a = this }
object fv3 { @JvmField val a = this }
object pv3 { @JvmField val a = this }
object tv3 { @JvmField val a = this }
object cs3 { @JvmField val a = this }
object js3 { @JvmField val a = this }
object fs3 { @JvmField val a = this }
object hs3 { @JvmField val a = this }
object pi3 { @JvmField val a = this }
object ri3 { @JvmField val a = this }
object xn3 { @JvmField val a = this }
object pn3 { @JvmField val a = this }
object hr3 { @JvmField val a = this }
object mr3 { @JvmField val a = this }
object lr3 { @JvmField val a = this }
object ai3 { @JvmField val a = this }
object di3 { @JvmField val a = this }
